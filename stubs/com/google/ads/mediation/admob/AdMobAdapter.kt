// Stand-in for the Google Mobile Ads SDK's AdMob adapter class: the key of a request's
// network extras. No network calls.
package com.google.ads.mediation.admob

class AdMobAdapter
