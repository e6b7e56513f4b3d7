/*
 * Identifies one staff member by numeric id and string site id.
 */
package staff

data class StaffRequest(val staffId: Long, val siteId: String)
