// Stand-in for the host platform's holder of a new entity's migration parameters.
package com._1c.dmf.comparator.parametersholders.model.newmodel

interface INewEntityParametersHolder
