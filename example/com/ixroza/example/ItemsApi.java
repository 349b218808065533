/*
 * Declares the items service's paths, HTTP methods, media types and parameter bindings under the
 * service name Items, which client proxies are built from. Items implements it but repeats every
 * annotation on its own methods, so a change to a path or binding must be made in both places to
 * keep clients and service matching.
 */
package com.ixroza.example;

import com.ixroza.jaxrs.annotations.ServiceName;
import com.ixroza.message.MessageAttachments;

import java.io.IOException;

import javax.activation.DataSource;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The items service as its clients see it: Items implements it, and a client proxy for it calls
 * the deployed service over the bus (both carry the service name Items).
 */
@Path("items")
@ServiceName("Items")
public interface ItemsApi {
    @POST
    @Consumes("application/xml")
    Response add(Item item, @Context UriInfo uri);

    @GET
    @Path("{id}")
    @Produces("application/xml")
    Item get(@PathParam("id") int id);

    /**
     * ClientDemo passes null for caller, headers and uri, and sends X-Caller through setInHeader
     * on the proxy instead.
     */
    @GET
    @Produces("text/plain")
    String list(@QueryParam("prefix") String prefix, @HeaderParam("X-Caller") String caller,
            @CookieParam("session") String session, @Context HttpHeaders headers, @Context UriInfo uri);

    @POST
    @Path("{id}/name")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    Item rename(@PathParam("id") int id, @FormParam("name") String name);

    /**
     * ClientDemo passes null attachments here after calling addRequestAttachment on the proxy.
     */
    @GET
    @Path("{id}/label")
    @Produces("text/plain")
    DataSource label(@PathParam("id") int id, @QueryParam("upper") boolean upper,
            @Context MessageAttachments attachments) throws IOException;
}
