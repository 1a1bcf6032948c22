// Stand-in for the host platform's marker of exceptions meant for support engineers.
package com.e1c.g5rt.exceptions.model

interface IExceptionForSupportEngineer
