package com.weldaza.fma.feature.navigation.domain.interactor

/** Injected into the appointment detail screen; nothing calls it yet. */
class GetSubscriberClientHasRequiredInfo
