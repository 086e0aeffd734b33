/*
 * Maps a GetChallenge reply, taking Challenge from FBResponse/GetChallengeResponse and ignoring
 * other elements.
 */
package com.bravatra.eljay.photo.fotobuilder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "FBResponse", strict = false)
public class GetChallengeResponse {

    @Path("GetChallengeResponse")
    @Element
    public String Challenge;
}
