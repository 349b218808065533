/*
 * Keeps items in one static, id-ordered map shared by every instance and request. add stores or
 * replaces an item by id and answers 201 with its location. get throws 404 for an unknown id, and
 * rename and label go through get, so they fail the same way. list writes a line of request
 * details, then each item whose name starts with the prefix, in ascending id order.
 */
package com.ixroza.example;

import com.ixroza.message.MessageAttachments;
import com.ixroza.message.MessagePart;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Sample REST resource: items kept in memory.
 */
@Path("items")
public class Items implements ItemsApi {
    /**
     * A static map outlives any one resource instance; the skip-list map is concurrent, iterates
     * by ascending key and rejects null keys.
     */
    private static final Map<Integer, Item> ITEMS = new ConcurrentSkipListMap<Integer, Item>();

    @POST
    @Consumes("application/xml")
    public Response add(Item item, @Context UriInfo uri) {
        // Rejected up front, because the map cannot hold a null key.
        if (item.id == null) {
            throw new IllegalArgumentException("an item needs an id");
        }
        // Posting an existing id replaces the earlier item.
        ITEMS.put(item.id, item);
        // For a POST to /api/items with id 1, the Location is the request's absolute path plus
        // "/1", and the status is 201.
        return Response.created(uri.getAbsolutePathBuilder().path(String.valueOf(item.id)).build()).build();
    }

    @GET
    @Path("{id}")
    @Produces("application/xml")
    public Item get(@PathParam("id") int id) {
        Item item = ITEMS.get(id);
        if (item == null) {
            throw new WebApplicationException(404);
        }
        return item;
    }

    @GET
    @Produces("text/plain")
    public String list(@QueryParam("prefix") String prefix, @HeaderParam("X-Caller") String caller,
            @CookieParam("session") String session, @Context HttpHeaders headers, @Context UriInfo uri) {
        // A missing header or cookie is printed as "null".
        StringBuilder result = new StringBuilder("caller=" + caller + " session=" + session
                + " accept=" + headers.getAcceptableMediaTypes() + " uri=" + uri.getRequestUri() + "\n");
        for (Item item : ITEMS.values()) {
            // A null prefix lists every item; prefix "p" keeps "pen" and drops "ink".
            if (prefix == null || item.name.startsWith(prefix)) {
                result.append(item.id).append(' ').append(item.name).append('\n');
            }
        }
        return result.toString();
    }

    @POST
    @Path("{id}/name")
    @Consumes("application/x-www-form-urlencoded")
    @Produces("application/xml")
    public Item rename(@PathParam("id") int id, @FormParam("name") String name) {
        // Checked before the lookup, so an empty name on an unknown id gives 400 rather than 404.
        if (name == null || name.isEmpty()) {
            throw new WebApplicationException(Response.status(400).entity("name is required").type("text/plain").build());
        }
        // The map holds this same object, so the rename is visible to later gets without another
        // put.
        Item item = get(id);
        item.name = name;
        return item;
    }

    /** The item's name, upper-cased when asked, then the text of each attachment. */
    @GET
    @Path("{id}/label")
    @Produces("text/plain")
    public DataSource label(@PathParam("id") int id, @QueryParam("upper") boolean upper,
            @Context MessageAttachments attachments) throws IOException {
        // Either branch calls get once, so an unknown id ends in 404 before any attachment is
        // read.
        StringBuilder label = new StringBuilder(upper ? get(id).name.toUpperCase() : get(id).name);
        // Each attachment's bytes are appended after a space, so "pen" with one attachment "x"
        // becomes "pen x".
        for (MessagePart part : attachments.iterate()) {
            label.append(' ').append(new String(part.getContent().getInputStream().readAllBytes()));
        }
        return new ByteArrayDataSource(label.toString(), "text/plain");
    }
}
