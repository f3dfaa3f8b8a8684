package com.cleversolutions.targetad

/** A failure of in-house content. */
class TargetAdException(message: String) : Exception(message)
