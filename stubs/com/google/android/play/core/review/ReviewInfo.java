// Stand-in for Play's in-app review (an app-store service, not rebuilt): what a review flow starts from.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
