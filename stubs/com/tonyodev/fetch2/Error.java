/* Stand-in for the Fetch download library (not served by any registry): what went wrong with a request. */
package com.tonyodev.fetch2;

public class Error {
    private final HttpResponse httpResponse;

    Error(String errorResponse) {
        httpResponse = new HttpResponse(errorResponse);
    }

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public static class HttpResponse {
        private final String errorResponse;

        HttpResponse(String errorResponse) {
            this.errorResponse = errorResponse;
        }

        public String getErrorResponse() {
            return errorResponse;
        }
    }
}
