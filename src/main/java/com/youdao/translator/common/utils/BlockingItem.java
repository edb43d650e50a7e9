/*
 * Holds a single value that one thread puts and another thread waits for. put overwrites the slot
 * and wakes a waiting thread. take and tryTake block until the slot is non-null, then return its
 * value and empty it.
 */
package com.youdao.translator.common.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingItem<T>{

	private volatile T item ;
	final Lock lock = new ReentrantLock();
	final Condition notEmpty = lock.newCondition();


	public void put(T x) {
		lock.lock();
		try {
			item = x;
			// Putting null just empties the slot without waking anyone.
			if(x != null){
				notEmpty.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	public T take() throws InterruptedException {
		lock.lock();
		try {
			// A while loop rather than an if re-checks the slot after a spurious wakeup or after
			// another taker empties it first.
			while (item == null)
				notEmpty.await();
			T x = item;
			item = null;
			return x;
		} finally {
			lock.unlock();
		}
	}

	public T tryTake(long timeout) throws InterruptedException {
		lock.lock();
		try {
			while (item == null) {
				// Each pass waits the full timeout again, so a spurious wakeup restarts the wait.
				if (!notEmpty.await(timeout, TimeUnit.MILLISECONDS)) {
					return null;
				}
			}
			T x = item;
			item = null;
			return x;
		} finally {
			lock.unlock();
		}
	}

	public T peek(){
		// Reads without the lock and leaves the value in place, and volatile makes the latest put
		// visible here.
		return item;
	}
}
