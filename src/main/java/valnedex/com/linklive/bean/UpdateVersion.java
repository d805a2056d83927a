/*
 * Plain holder for a release record: a version string plus the path and file name of its download,
 * with getters and setters only.
 */
package valnedex.com.linklive.bean;


/**
 * 新版本信息
 */
public class UpdateVersion {
    private String version;
    private String filePath;
    private String fileName;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
