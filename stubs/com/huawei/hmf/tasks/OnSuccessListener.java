// Stand-in for Huawei's task success listener (outside code).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
