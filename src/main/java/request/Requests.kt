/*
 * Session request parameters; their ids are strings, unlike the Long ids elsewhere.
 */
package request

import java.util.Date

data class SessionTimesRequest(val sessionTypeId: String, val startDate: Date, val endDate: Date)

data class SessionLengthRequest(val sessionTypeId: String, val staffId: String)
