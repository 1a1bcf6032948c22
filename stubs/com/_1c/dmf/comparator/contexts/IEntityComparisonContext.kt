// Stand-in for the host platform's entity comparison context.
package com._1c.dmf.comparator.contexts

interface IEntityComparisonContext
