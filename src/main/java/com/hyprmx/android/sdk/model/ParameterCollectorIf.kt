package com.hyprmx.android.sdk.model

/** Handed in by the library's caller. */
interface ParameterCollectorIf
