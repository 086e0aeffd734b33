/*
 * Maps a Login reply. Error and Message come from FBResponse/LoginResponse, and the quota numbers
 * come from its Quota child.
 */
package com.bravatra.eljay.photo.fotobuilder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "FBResponse", strict = false)
public class LoginResponse {

    @Path("LoginResponse")
    @Element(required = false)
    public String Error;

    @Path("LoginResponse")
    @Element(required = false)
    public String Message;

    /**
     * All elements are optional, and an absent quota value leaves its long at 0, so zero cannot be
     * told apart from missing.
     */
    @Path("LoginResponse/Quota")
    @Element(required = false)
    public long Total;

    @Path("LoginResponse/Quota")
    @Element(required = false)
    public long Used;

    @Path("LoginResponse/Quota")
    @Element(required = false)
    public long Remaining;
}
