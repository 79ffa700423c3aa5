/*
 * Carries no data; `WorkathonListFragment` refreshes its list on receiving it.
 */
package com.ll100.leaf.ui.teacher_homework

class WorkathonPublishedEvent {
}
