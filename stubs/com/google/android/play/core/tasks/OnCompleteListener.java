// Stand-in for the Play Core library's task listener (the library is not served by the registries here).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
