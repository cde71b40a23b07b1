package timing

/** The call minutes shown during a call: the plan's total, those used and those left. */
class BuildVersion(val total: String, val consumed: String, val remaining: String)
