/*
 * Describes an image upload request for the HTTP library. The path comes from the constructor, the
 * file is held in image, and the body is sent as a form.
 */
package com.lorsavo.http;

import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestType;
import com.hjq.http.model.BodyType;

import java.io.File;

public class UploadImage implements IRequestApi, IRequestType {

    @Override
    public String getApi() {
        return api;
    }
    private String api;

    public UploadImage(File image,String api) {
        this.image = image;
        this.api = api;
    }

    /**
     * 图片文件
     */
    private File image;

    /**
     * Returns this so calls can be chained.
     */
    public UploadImage setImage(File image) {
        this.image = image;
        return this;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.FORM;
    }
}
