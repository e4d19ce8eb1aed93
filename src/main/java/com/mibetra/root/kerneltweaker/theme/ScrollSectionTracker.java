/*
 * Reports which named section of a ScrollView is currently in view. The constructor posts a
 * measurement of each section's bottom offset. Each scroll event sends scrollY to a background
 * Looper thread, which picks the first section whose bottom is at or below that offset. When the
 * section changes, the worker posts its name to a handler on the constructing thread, which calls
 * the listener. setTracking starts the worker and registers for scrolls, and stopTracking quits
 * the worker's looper.
 */
package com.mibetra.root.kerneltweaker.theme;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class ScrollSectionTracker implements ViewTreeObserver.OnScrollChangedListener {

	public interface OnSectionChangedListener {
		void onSectionChanged(String newSection);
	}
	
	private class ScrollWorker extends Thread {
		public Handler handler;
		
		public void run() {
			Looper.prepare();
			
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// arg1 of -1 is the quit signal. Scroll messages never use it, because
					// onScrollChanged sends only offsets of 0 or more.
					if(msg.arg1 == -1)
						Looper.myLooper().quit();
					else {
						int top = msg.arg1;
						int sectionIndex = 0;
						
						// With bottoms [400, 900]: a top of 300 gives 0, 500 gives 1, and 1000
						// gives 2. Scrolling past the last bottom yields sectionTops.length, so
						// sectionNames needs one more entry than there are section ids.
						while(sectionIndex < sectionTops.length && 
								top > sectionTops[sectionIndex])
							sectionIndex++;
						if(sectionIndex != currentSection) {
							currentSection = sectionIndex;
							Message m = Message.obtain();
							m.obj = sectionNames[currentSection];
							sectionHandler.sendMessage(m);
						}
					}
				}
			};
			
			Looper.loop();
		}
	}
	
	private int[] sectionTops;
	private int currentSection;
	
	private ScrollView scrollView;
	private OnSectionChangedListener listener;
	/**
	 * Created in a field initializer, so it binds to the constructing thread's looper. The
	 * constructor must therefore run on a thread with a looper, and the listener is called there.
	 */
	private Handler sectionHandler = new Handler() {
		public void handleMessage(Message msg) {
			listener.onSectionChanged((String)msg.obj);
		}
	};
	private String[] sectionNames;
	private ScrollWorker worker;
	
	public ScrollSectionTracker(ScrollView sv, int[] sectionIds, 
			String[] namesForIds, OnSectionChangedListener l) {
		scrollView = sv;
		sectionNames = namesForIds;
		
		listener = l;
		currentSection = 0;
		
		worker = new ScrollWorker();
		measureSections(sectionIds);
	}
	
	private void measureSections(final int[] sectionIds) {
		sectionTops = new int[sectionIds.length];
		//wait for the section views to be measured before looking up their bottom y offsets
		scrollView.post(new Runnable() {
			public void run() {
				for(int i = 0; i < sectionIds.length; i++) {
					View v = scrollView.findViewById(sectionIds[i]);
					int y = computeOffsetTo(v, scrollView);
					sectionTops[i] = y + v.getHeight();
				}
			}
		});
	}
	
	/**
	 * Sums getY up the parent chain. target must be a descendant of parent, or the walk never
	 * reaches it.
	 */
	private int computeOffsetTo(View target, View parent) {
		if(target == parent)
			return 0;
		int y = (int)target.getY();
		View p = (View)target.getParent();
		return computeOffsetTo(p, parent) + y;
	}
	
	public void setTracking(boolean track) {
		ViewTreeObserver observer = scrollView.getViewTreeObserver();
		if(track) {
			if(!worker.isAlive())
				worker.start();
			observer.addOnScrollChangedListener(this);
			// Reports the current section right away, without waiting for a scroll.
			listener.onSectionChanged(sectionNames[currentSection]);
		} else
			observer.removeOnScrollChangedListener(this);
	}

	public void stopTracking() {
		Handler h = worker.handler;
		// If the worker has not yet created its handler, nothing is sent and the looper keeps
		// running.
		if(h != null) {
			Message m = Message.obtain();
			m.arg1 = -1;
			h.sendMessage(m);
		}
	}
	
	@Override
	public void onScrollChanged() {
		int top = scrollView.getScrollY();
		Handler h = worker.handler;
		// Events that arrive before the worker's handler exists are dropped.
		if(top >= 0 && h != null) {
			Message m = Message.obtain();
			m.arg1 = top;
			h.sendMessage(m);
		}
	}
}
