/*
 * Immutable result of an HTTP request: the status code, the response body, and the ETag and
 * Last-Modified values, with value equality over all four.
 */
package com.synenex.reader;

public final class HttpResult {
    /**
     * status is compared with == and hashed through Integer.hashCode, which returns the int
     * itself.
     */
    public final int status;
    public final String body;
    public final String etag;
    public final String lastModified;

    public HttpResult(int status, String body, String etag, String lastModified) {
        this.status = status;
        this.body = body;
        this.etag = etag;
        this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpResult)) return false;
        HttpResult that = (HttpResult) o;

        // 使用 Objects.equals 严谨比对每一个字段 (处理包含 null 的数据比较)
        return status == that.status &&  // 基本类型 int 可以直接使用 ==
                java.util.Objects.equals(body, that.body) &&
                java.util.Objects.equals(etag, that.etag) &&
                java.util.Objects.equals(lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Kotlin 风格的 31 加权 Hash 计算
        int result = Integer.hashCode(status);
        // The three strings are folded in after status with multiplier 31, over the same fields
        // equals compares, so equal results hash alike.
        result = 31 * result + java.util.Objects.hashCode(body);
        result = 31 * result + java.util.Objects.hashCode(etag);
        result = 31 * result + java.util.Objects.hashCode(lastModified);
        return result;
    }

    /**
     * The output includes the entire body, so logging a result prints the whole response text.
     */
    @Override
    public String toString() {
        // Kotlin 风格的字符串生成
        return "HttpResult(" +
                "status=" + status + ", " +
                "body=" + body + ", " +
                "etag=" + etag + ", " +
                "lastModified=" + lastModified +
                ")";
    }
}
