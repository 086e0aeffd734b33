/*
 * Maps an UploadPic reply from FBResponse/UploadPicResponse. Every element is optional, so a
 * failed upload parses with only Error set.
 */
package com.bravatra.eljay.photo.fotobuilder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "FBResponse", strict = false)
public class UploadPicResponse {

    @Path("UploadPicResponse")
    @Element(required = false)
    public Integer PicID;

    @Path("UploadPicResponse")
    @Element(required = false)
    public Integer Width;

    @Path("UploadPicResponse")
    @Element(required = false)
    public Integer Height;

    @Path("UploadPicResponse")
    @Element(required = false)
    public String URL;

    /**
     * Bytes is a primitive, so a reply without it gives 0, while the Integer fields above stay
     * null.
     */
    @Path("UploadPicResponse")
    @Element(required = false)
    public long Bytes;

    @Path("UploadPicResponse")
    @Element(required = false)
    public String Error;

    /**
     * Not read from the XML; FotoBuilder fills these from the request when the upload succeeds.
     */
    public String title;
    public String description;
}
