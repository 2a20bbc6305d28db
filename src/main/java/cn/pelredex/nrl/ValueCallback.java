/*
 * Callback with one method that receives a selected int value.
 */
package cn.pelredex.nrl;

public interface ValueCallback {
    void onSelected(int selectedValue);
}
