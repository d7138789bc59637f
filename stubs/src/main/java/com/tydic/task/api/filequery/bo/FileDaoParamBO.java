package com.tydic.task.api.filequery.bo;

import java.io.Serializable;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class FileDaoParamBO implements Serializable {

    private static final long serialVersionUID = 1L;
}
