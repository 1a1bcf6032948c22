// Stand-in for the host platform's applied contexts service.
package com.e1c.g5rt.appengine.core.appliedcontexts.runtime

interface AppliedContextsService

class AppliedContextManager : AppliedContextsService
