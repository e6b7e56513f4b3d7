/*
 * What a picker tap asks for: picking a location or setting its favorite flag.
 */
package action

enum class PickerAction { SELECT, FAVORITE, UNFAVORITE }
