/*
 * Plain data holder whose field names match the update.json keys that Splash reads, plus a version
 * string. Each field has a getter and a setter, and none of them validates or changes values.
 */
package com.allalix.metalpack;

public class Update {
    String title;
    String text_content;
    String download_button_url;
    boolean popup_enabled;
    boolean download_button_enabled;
    boolean cancel_button_enabled;
    /**
     * No key of this name is among those Splash reads from update.json.
     */
    String version;

    /**
     * Leaves every string null and every flag false.
     */
    public Update(){
    }
    /**
     * title and version are not parameters here, so they stay null until setTitle or setVersion is
     * called.
     */
    public Update(String text_content,String  download_button_url,boolean popup_enabled,boolean download_button_enabled,boolean cancel_button_enabled){
        this.text_content=text_content;
        this.download_button_url=download_button_url;
        this.popup_enabled=popup_enabled;
        this.download_button_enabled=download_button_enabled;
        this.cancel_button_enabled=cancel_button_enabled;
    }

    public String getText_content() {
        return text_content;
    }

    public void setText_content(String text_content) {
        this.text_content = text_content;
    }

    public String getDownload_button_url() {
        return download_button_url;
    }

    public void setDownload_button_url(String download_button_url) {
        this.download_button_url = download_button_url;
    }

    public boolean isPopup_enabled() {
        return popup_enabled;
    }

    public void setPopup_enabled(boolean popup_enabled) {
        this.popup_enabled = popup_enabled;
    }

    public boolean isDownload_button_enabled() {
        return download_button_enabled;
    }

    public void setDownload_button_enabled(boolean download_button_enabled) {
        this.download_button_enabled = download_button_enabled;
    }

    public boolean isCancel_button_enabled() {
        return cancel_button_enabled;
    }

    public void setCancel_button_enabled(boolean cancel_button_enabled) {
        this.cancel_button_enabled = cancel_button_enabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
