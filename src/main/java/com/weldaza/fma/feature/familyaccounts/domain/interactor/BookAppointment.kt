package com.weldaza.fma.feature.familyaccounts.domain.interactor

/** Injected into the appointment detail screen; nothing calls it yet. */
class BookAppointment
