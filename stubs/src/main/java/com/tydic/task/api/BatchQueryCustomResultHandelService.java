package com.tydic.task.api;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public interface BatchQueryCustomResultHandelService {

    /** The name of the Spring bean that handles the exported rows. */
    String getSpringBeanName();
}
