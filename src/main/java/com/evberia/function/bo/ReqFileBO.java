/*
 * Carries the paging request fields inherited from ReqPageBO plus the path of an uploaded file and
 * the name the user gave it, through plain getters and setters with no checks.
 */
package com.evberia.function.bo;

/**
 * 基于上传文件的批量查询请求
 */
public class ReqFileBO extends ReqPageBO {

    private static final long serialVersionUID = 1L;

    /** 上传文件路径 */
    private String filePath;
    /** 用户上传的文件名 */
    private String userFileName;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUserFileName() {
        return userFileName;
    }

    public void setUserFileName(String userFileName) {
        this.userFileName = userFileName;
    }
}
