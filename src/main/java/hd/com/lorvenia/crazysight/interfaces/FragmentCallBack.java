/*
 * Declares two callbacks: one takes a title string, the other takes no arguments and asks for a
 * configuration update.
 */
package hd.com.lorvenia.crazysight.interfaces;

public interface FragmentCallBack {
    public void setTitle(String title);
    public void updateConfig();

}
