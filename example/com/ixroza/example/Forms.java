/*
 * Answers three POST endpoints with plain text, one line per value or part. login builds an
 * HttpRequestCallback and fills it through HttpRequestCallbackHandler from the URI, the headers
 * and a MessageContext read from the exchange. It then prints the URL, followed by the parameters,
 * cookies and headers sorted by name. upload and stream hand the parts to describe, which writes
 * each field's value, or each file's names and byte count. With files=true, stream iterates file
 * DataSources only, and size reads every stream to its end and closes it.
 */
package com.ixroza.example;

import com.ixroza.auth.callback.HttpRequestCallback;
import com.ixroza.documentation.annotation.Api;
import com.ixroza.documentation.annotation.ApiOperation;
import com.ixroza.documentation.annotation.ApiParameter;
import com.ixroza.documentation.annotation.ApiResponse;
import com.ixroza.documentation.annotation.ApiResponses;
import com.ixroza.jaxrs.auth.HttpRequestCallbackHandler;
import com.ixroza.jaxrs.wink.BufferedMultiPartIterator;
import com.ixroza.jaxrs.wink.MultiPartIterator;
import com.ixroza.jaxrs.wink.MultipartFileIterable;
import com.ixroza.jaxrs.wink.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.activation.DataSource;
import javax.jbi.messaging.MessageExchange;
import javax.security.auth.callback.Callback;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.server.handlers.MessageContext;

/**
 * Sample REST resource deployed from Spring: a login form answered with what a login module's
 * request callback gets, and multipart uploads answered with their fields and files.
 */
@Path("forms")
@Api(title = "Forms", description = "Login and upload forms", version = "1")
@Produces("text/plain")
public class Forms {
    @POST
    @Path("login")
    @Consumes("application/x-www-form-urlencoded")
    @ApiOperation(nickname = "login", summary = "What a login module's request callback gets")
    @ApiResponse(code = 200, description = "The callback's URL, parameters, cookies and headers")
    public String login(@QueryParam("realm") @ApiParameter(description = "Realm to log in to", defaultValue = "main") String realm,
            @Context UriInfo uri, @Context HttpHeaders headers, @Context MessageExchange exchange) throws Exception {
        HttpRequestCallback callback = new HttpRequestCallback();
        // The Wink message context is read from the exchange under this fixed property key, and
        // the cast fails if another type is stored there.
        MessageContext context = (MessageContext)exchange.getProperty("com.ixroza.jaxrs.wink.message.context");
        new HttpRequestCallbackHandler(uri, headers, context, null).handle(new Callback[] {callback});
        StringBuilder result = new StringBuilder("url " + callback.getRequestURL() + "\n");
        // Sections come in a fixed order: parameters, then cookies, then headers.
        append(result, "parameter ", callback.getParameters());
        append(result, "cookie ", callback.getCookies());
        append(result, "header ", callback.getHeaders());
        return result.toString();
    }

    @POST
    @Path("upload")
    @Consumes("multipart/form-data")
    @ApiOperation(summary = "Lists the fields and files of an upload")
    @ApiResponses({@ApiResponse(code = 200, description = "One line a part"), @ApiResponse(code = 415, message = "Not multipart")})
    public String upload(BufferedInMultiPart multipart) throws IOException {
        // The buffered multipart is walked with BufferedMultiPartIterator, while stream walks the
        // unbuffered InMultiPart with MultiPartIterator.
        return describe(new BufferedMultiPartIterator(multipart));
    }

    @POST
    @Path("stream")
    @Consumes("multipart/form-data")
    @ApiOperation(summary = "As upload, reading the parts as they come; files=true lists the files only")
    public String stream(InMultiPart multipart, @QueryParam("files") @ApiParameter(options = {"true", "false"}) boolean files)
            throws IOException {
        // A missing files query parameter binds to false for a primitive boolean, so the default
        // is the full field and file listing.
        if (!files) {
            return describe(new MultiPartIterator(multipart));
        }
        StringBuilder result = new StringBuilder();
        // Each file's stream is consumed and closed by size, so it cannot be read again in this
        // loop.
        for (DataSource file : new MultipartFileIterable(multipart)) {
            result.append("file ").append(file.getName()).append(' ').append(size(file.getInputStream())).append('\n');
        }
        return result.toString();
    }

    /** One line a value, by name. */
    private static void append(StringBuilder result, String kind, Map<String, List<String>> values) {
        // Copying into a TreeMap sorts by name; for example {b=[2], a=[1, 3]} gives "a=1", "a=3",
        // "b=2", one line per value.
        for (Map.Entry<String, List<String>> entry : new TreeMap<>(values).entrySet()) {
            for (String value : entry.getValue()) {
                result.append(kind).append(entry.getKey()).append('=').append(value).append('\n');
            }
        }
    }

    private static String describe(Iterator<Part> parts) throws IOException {
        StringBuilder result = new StringBuilder();
        while (parts.hasNext()) {
            Part part = parts.next();
            // A null from the iterator is written as "(no disposition)" and the loop goes on to
            // the next part.
            if (part == null) {
                result.append("(no disposition)\n");
            } else if (part.isFormField()) {
                // Form fields show their value, while files show field name, file name and size.
                result.append("field ").append(part.getName()).append('=').append(part.getValue()).append('\n');
            } else {
                result.append("file ").append(part.getName()).append(' ').append(part.getFileName()).append(' ')
                        .append(size(part.getStream())).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * Counts bytes by copying the stream into a null output stream; a 3-byte file gives 3.
     */
    private static long size(InputStream in) throws IOException {
        // try-with-resources closes the stream even when the copy throws.
        try (in) {
            return in.transferTo(OutputStream.nullOutputStream());
        }
    }
}
