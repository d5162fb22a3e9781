/*
 * Stand-in for the swipe-menu list library: builds the menu a swiped row shows.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
