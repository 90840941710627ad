/*
 * Declares a public class with no members beyond the implicit constructor.
 */
package cn.mireno.milk.view;

public class PullToRefreshListView {

}
