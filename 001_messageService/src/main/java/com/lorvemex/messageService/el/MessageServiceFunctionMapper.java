package com.lorvemex.messageService.el;

import com.lorvemex.core.el.StaticMethodsFunctionMapper;

import java.util.ArrayList;
import java.util.List;

public class MessageServiceFunctionMapper extends StaticMethodsFunctionMapper {

	/**
	 * Generates a list of suffixes that extend a queue name, one for each thread (increasing from 1) and 
	 * optionally an empty suffix representing the un-suffixed queue name
	 * @param numberOfThreads The number of threads
	 * @param includeUnthreadedSuffix Whether to add an empty suffix first
	 * @return a list of suffixes that extend a queue name
	 */
	public static List<String> generateThreadedQueueNameSuffixList(int numberOfThreads, boolean includeUnthreadedSuffix) {
		// Order matters: the empty suffix, when requested, is always first, followed by "_1" to
		// "_n". For example, 3 threads with the unthreaded suffix gives ["", "_1", "_2", "_3"].
		// Zero or negative thread counts add no numbered suffixes.
		List<String> queueNameSuffixList = new ArrayList<String>();
		if (includeUnthreadedSuffix) {
			queueNameSuffixList.add("");
		}
		for (int threadNumber = 1; threadNumber <= numberOfThreads; threadNumber++) {
			queueNameSuffixList.add("_" + threadNumber);
		}
		return queueNameSuffixList;
	}

}
