package com.meltario.freeway.android;

/**
 * The background-task service that activities look up (BaseActivity.backgroundTasks). Nothing
 * registers one and no member of it is used, so the lookup gives null.
 */
public class BaseTask {
}
