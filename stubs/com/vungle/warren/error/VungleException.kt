// Stand-in for the Vungle SDK's error: code 1 is no fill, 9 is "not initialized".
package com.vungle.warren.error

class VungleException(val exceptionCode: Int, message: String) : Exception(message)
