/*
 * Loading state of a screen, with the failure kept on Error.
 */
package viewstate

sealed class ViewState {
    data object Loading : ViewState()
    data object Success : ViewState()
    data class Error(val throwable: Throwable) : ViewState()
}
