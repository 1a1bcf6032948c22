// Stand-in for the host platform's field comparison context.
package com.e1c.g5rt.datalayer.migration.comparison.contexts

interface IFieldComparisonContext : IG5ComparisonContext
