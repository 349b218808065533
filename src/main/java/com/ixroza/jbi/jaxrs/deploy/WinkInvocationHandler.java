/*
 * Turns calls on a JAX-RS client proxy into JBI message exchanges and turns the replies back into
 * Java return values or WebApplicationExceptions. invoke runs JAXRSClient methods on this handler
 * directly and sends every other call through sendMessage. sendMessage maps arguments to WSDL
 * parts with ParameterProcessor lists cached per method name, builds a WSFMessage from the calling
 * thread's CallingContext, calls the component, and passes the reply to handleResult, which reads
 * it with the Wink providers registry. Request settings (headers, attachments, properties,
 * subjects, endpoint, location, service) and reply data (headers, attachments, status) live in a
 * per-thread stack of CallingContext objects. startRequest and endRequest push and pop those
 * contexts.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.io.DataHandlerSource;
import com.ixroza.io.ReaderStream;
import com.ixroza.io.StreamDataSource;
import com.ixroza.jaxrs.annotations.ResponseType;
import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.jaxrs.io.WriterDataHandler;
import com.ixroza.jaxrs.io.WriterDataSource;
import com.ixroza.jaxrs.wink.WinkClient;
import com.ixroza.jbi.component.wsf.WSFMessage;
import com.ixroza.jbi.component.wsf.WSFrameworkInBC;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.message.header.Header;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.HeadersFactory;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.transport.http.HttpException;
import com.ixroza.transport.http.HttpResultCode;
import com.ixroza.wsdl.http.HttpOperation;
import com.ixroza.wsdl.http.HttpParameter;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.MessagingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.wink.client.internal.ClientRuntimeContext;
import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.MultivaluedMapImpl;
import org.apache.wink.common.internal.registry.ProvidersRegistry;
import org.apache.wink.common.internal.runtime.RuntimeContextTLS;

/**
 * The gContext thread local is static, so every handler instance used on one thread reads and
 * writes the same CallingContext stack.
 */
public class WinkInvocationHandler implements InvocationHandler, WinkClient
{
  //--------------------------------------------------------------------------
  // Static Variables

  private static final Log log = Log.getLog(WinkInvocationHandler.class);

  // Threadlocal used to store context information between calls to this client.
  private static CallingContextThreadLocal gContext = new CallingContextThreadLocal();

  /**
   * Threshold for business faults: handleResult throws any reply with a readable body and a status
   * at or above this code as a WebApplicationException, instead of returning it.
   */
  private static final int ERROR_CODE = HttpResultCode.BAD_REQUEST.getResultCode();

  //--------------------------------------------------------------------------
  // Member Variables

  private WSFrameworkInBC component;
  private QName service;
  private QName portType;
  private HttpPort port;
  private ProvidersRegistry providers;
  /**
   * Cache keyed by method name only, so overloaded proxy methods with the same name share one
   * processor list. Access goes through the synchronized getProcessors.
   */
  private Map<String, List<ParameterProcessor>> processors = new HashMap<String, List<ParameterProcessor>>();
  private HeadersFactory headersFactory;

  //--------------------------------------------------------------------------
  // Constructors/Initializers

  public WinkInvocationHandler(WSFrameworkInBC component, HttpService service, HttpPort port)
  {
    // The operation QNames built in sendMessage take their namespace from the port type resolved
    // here.
    this.component = component;
    this.port = port;
    this.service = service.getName();
    this.portType = port.getBinding().getPortType().getName();
  }

  //--------------------------------------------------------------------------
  // Public Methods

  public void setProviders(ProvidersRegistry providers)
  {
    // sendMessage builds its ClientRuntimeContext from this registry, and getDataSource and
    // readEntity look up writers and readers in it, so it is set before any proxied call.
    this.providers = providers;
  }
  public void setHeadersFactory(HeadersFactory factory)
  {
    // Used by setInHeader and setRequestHeaders to create the Headers object when the current
    // context has none.
    this.headersFactory = factory;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    // Methods declared on JAXRSClient or one of its subtypes (such as the WinkClient setters)
    // configure the per-thread context instead of sending a message. They run reflectively on this
    // handler.
    if (JAXRSClient.class.isAssignableFrom(method.getDeclaringClass()))
    {
      // Invoking one of our methods.
      return method.invoke(this, args);
    }

    return sendMessage(method, args);
  }

  /**
   * Throws MessagingException when the argument count does not match the cached processors. It
   * throws WebApplicationException for HTTP error replies and for business faults that
   * handleResult detects.
   */
  private Object sendMessage(Method method, Object[] args) throws Throwable
  {
    // Run this request on a client runtime context built from our providers,
    // restoring the caller's runtime context afterwards.
    RuntimeContext original = RuntimeContextTLS.getRuntimeContext();

    try
    {
      // The try/finally ensures that the caller's Wink runtime context is restored on every exit
      // path, including exceptions thrown by the processors or the component.
      RuntimeContextTLS.setRuntimeContext(new ClientRuntimeContext(this.providers));

    WSDLMessage message = new WSDLMessage();

    if ((args != null) && (args.length > 0))
    {
      // With no processors cached for this method (no binding operation or no parameter parts), an
      // empty list comes back. Any call that has arguments then fails the count check below.
      List<ParameterProcessor> processors = getProcessors(method, args);

      if ((processors == null) || (processors.size() != args.length))
      {
        throw new MessagingException("Argument count ["+args.length+"] for method ["+method+"] does not match WSDL Part count ["+(processors == null ? 0 : processors.size())+"]");
      }

      int index = 0;

      for (ParameterProcessor processor : processors)
      {
        // Processors are in declaration order, so argument i goes to processor i. @Context
        // arguments are consumed by IgnorePartProcessor entries, which keeps the two sequences
        // aligned.
        processor.process(args[index++], message);
      }
    }

    CallingContext context = gContext.getContext();

    // Clear outputs.
    context.outAttachments = null;
    context.outHeaders = null;
    // Resetting reply fields first means a failed call leaves no reply data from an earlier call
    // on this context. On an HttpException failure, status is set again below.
    context.status = 0;

      WSFMessage request = new WSFMessage();
      request.setContent(message);
      // The request gets its own copy of the caller's properties, so the transport-header
      // replacement below never writes into the map passed to setInProperties.
      request.setProperties((context.inProperties == null ? new HashMap() : new HashMap(context.inProperties)));
      request.setAttachments(context.inAttachments);
      request.setSubjects(context.subjects);

      // Merge context headers into the transport headers of the request.
      if (context.inHeaders != null)
      {
        // The request has its own properties map, and the caller's transport headers are copied
        // before context headers are appended, so neither grows across calls.
        Headers msgHeaders = (Headers)request.getProperties().get("com.ixroza.message.TRANSPORT_HEADERS");

        // With no caller-supplied transport headers, the context's own Headers object is placed in
        // the request without being copied.
        if (msgHeaders == null)
        {
          request.getProperties().put("com.ixroza.message.TRANSPORT_HEADERS", context.inHeaders);
        }
        else
        {
          Headers given = msgHeaders;
          msgHeaders = new BasicHeaders();
          for (Header header : given.getHeaders())
          {
            msgHeaders.addHeader(header);
          }
          request.getProperties().put("com.ixroza.message.TRANSPORT_HEADERS", msgHeaders);
          Header[] headers = context.inHeaders.getHeaders();

          for (int i=0; i<headers.length; i++)
          {
            msgHeaders.addHeader(headers[i]);
          }
        }
      }

      // The operation name is the Java method name, qualified by the port type's namespace. For
      // example, a method named getOrder under port type namespace urn:x becomes {urn:x}getOrder.
      QName op = new QName(portType.getNamespaceURI(), method.getName());

      // Use override service on context if one is set.
      QName service = this.service;

      // A service set through setService on this thread replaces the service captured at
      // construction, for this call and until the context is cleared.
      if (context.service != null) service = context.service;

      WSFMessage response;
      try
      {
        // A null endpoint or location in the context is passed through as is; component.invoke
        // decides what null means.
        response = component.invoke(service, portType, op, context.endpoint, context.location, request);
      }
      catch (MessagingException e)
      {
        // An error status without an entity ends the exchange in error with an HttpException.
        if (!(e.getCause() instanceof HttpException)) throw e;
        // The HTTP result code is recorded before the throw, so getResponseStatus reports it even
        // though the call ended in an exception. Any other MessagingException is rethrown
        // unchanged.
        context.status = ((HttpException)e.getCause()).getResultCode().getResultCode();
        throw new WebApplicationException(context.status);
      }

      // Transfer response into context.
      context.outAttachments = response.getAttachments();
      context.outHeaders = (Headers)response.getProperties().get("com.ixroza.message.TRANSPORT_HEADERS");
      String code = (String)response.getProperties().get("http.status.code.property");
      // A status code property wins over the message status. For example, "201" gives 201; with no
      // property, a fault gives 500 and any other reply gives 200. Integer.parseInt throws
      // NumberFormatException on a non-numeric property.
      context.status = code != null ? Integer.parseInt(code) : response.getStatus() == WSFMessage.Status.FAULT ? Response.Status.INTERNAL_SERVER_ERROR.getStatusCode() : Response.Status.OK.getStatusCode();

      // Handle response.
      if (response.getStatus() == WSFMessage.Status.FAULT)
      {
        // The fault status is only a default: handleResult replaces it with the status code
        // property when the reply carries a readable stream body.
        return handleResult(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), method, response);
      }

      return handleResult(Response.Status.OK.getStatusCode(), method, response);
    }
    finally
    {
      // Reset to original runtime context.
      RuntimeContextTLS.setRuntimeContext(original);
    }
  }

  // TODO: Handle User Exceptions.
  protected Object handleResult(int status, Method method, WSFMessage response) throws MessagingException, GException
  {
    // Only the first part of the reply is used. A Source part is turned into a return value. A
    // non-Source part, or a Source with no obtainable stream, is returned unchanged, as is the
    // Source when the return type matches none of the cases below.
    if (response.getContent() == null) return null;

    List parts = response.getContent().getParts();

    // If we have no parts, no result: a Response method gets the status and headers alone.
    if ((parts == null) || parts.isEmpty())
      return method.getReturnType() == Response.class ? addHeaders(response, Response.status(getResponseStatus())).build() : null;

    // For now, we only handle one part.
    Object part = response.getContent().getParts().get(0);

    // Only a StreamSource yields a stream (see getInputStream). Other Source kinds fall through to
    // the final return of the raw part.
    if ((part != null) && (part instanceof Source))
    {
      InputStream istrm = getInputStream((Source)part);

      if (istrm != null)
      {
        // Set status code?
        if (response.getProperties().containsKey("http.status.code.property"))
        {
          // The status code property overrides the status passed in. For example, "404" makes
          // status 404, which the fault check below then throws.
          status = Integer.valueOf((String)response.getProperties().get("http.status.code.property"));
        }

        // Check for business faults.
        if (status >= ERROR_CODE)
        {
          // We have a business fault.
          Object entity = istrm;

          // For a fault on a DataSource-returning method, the stream is wrapped as a
          // StreamDataSource with no content type. Otherwise the raw stream becomes the entity,
          // and the reply's transport headers are copied onto the response.
          if (method.getReturnType() == DataSource.class)
          {
            entity = new StreamDataSource(istrm);
          }

          Response.ResponseBuilder builder = Response.status(status).entity(entity);

          throw new WebApplicationException(addHeaders(response, builder).build());
        }

        // Handle return types.
        if (method.getReturnType() == DataSource.class)
        {
          // Return result as a datasource of the reply's content type.
          return new StreamDataSource(istrm, getContentType(response));
        }

        // A @ResponseType annotation lets a method declared to return Response or GenericEntity
        // name the entity class to read. For example, Response plus @ResponseType(Order.class)
        // gives Order.
        Class<?> type = getReturnType(method);

        if (type == Response.class)
        {
          // Unwrap response method.
          Response.ResponseBuilder builder = Response.status(status).entity(istrm);

          return addHeaders(response, builder).build();
        }
        else
        {
          // readEntity returns null when the reply has no content type, so a method can get null
          // even though the reply has a body.
          Object result = readEntity(type, type, istrm, getContentType(response));

          if (method.getReturnType() == type)
          {
            // Return result as-is.
            return result;
          }

          // Order.class read for a method returning Response is wrapped here with the resolved
          // status and the reply's transport headers.
          if (method.getReturnType() == Response.class)
          {
            // Wrap result in response.
            Response.ResponseBuilder builder = Response.status(status).entity(result);

            return addHeaders(response, builder).build();
          }

          // Only other return type at the moment is GenericEntity.
          // TODO: Double check type?
          if (method.getReturnType() == GenericEntity.class)
          {
            // Wrap result in generic entity.
            return new GenericEntity(result, type);
          }
        }
      }
    }

    // Reached for unmatched return types as well, such as a @ResponseType entity on a method whose
    // return type is neither the entity class, Response nor GenericEntity.
    return part;
  }

  protected InputStream getInputStream(Source source)
  {
    // The InputStream is preferred over the Reader. ReaderStream adapts a reader-only
    // StreamSource. A StreamSource with neither, or any non-stream Source, gives null.
    if (source instanceof StreamSource)
    {
      InputStream istrm = ((StreamSource)source).getInputStream();

      // Did we get an input stream?
      if (istrm == null)
      {
        // Check for generic reader.
        Reader reader = ((StreamSource)source).getReader();

        if (reader != null)
        {
          // Derive an input stream from the reader.
          return new ReaderStream(reader);
        }
      }

      return istrm;
    }

    return null;
  }

  protected String getContentType(WSFMessage response)
  {
    // The component-set content type property is preferred over the Content-Type transport header.
    // The result is null when neither is present.
    String contentType = null;
    Map properties = response.getProperties();

    if (properties != null)
    {
      // Check component defined content types.
      contentType = (String)properties.get("com.ixroza.message.CONTENT_TYPE");
    }

    if (contentType == null)
    {
      // Try headers.
      Headers headers = (Headers)properties.get("com.ixroza.message.TRANSPORT_HEADERS");

      if ((headers != null) && headers.containsHeader("Content-Type"))
      {
        contentType = headers.getHeader("Content-Type").getValue();
      }
    }

    return contentType;
  }

  protected Class<?> getReturnType(Method method)
  {
    // Only the value of @ResponseType is used. The method's generic return type is never consulted
    // here.
    ResponseType responseType = method.getAnnotation(ResponseType.class);

    // Return annotation if it exists.
    if (responseType != null) return responseType.value();

    // Return default return type.
    return method.getReturnType();
  }

  protected Response.ResponseBuilder addHeaders(WSFMessage message, Response.ResponseBuilder builder) throws GException
  {
    // Each transport header of the reply is added once with its full value. Multi-part headers are
    // not split, unlike getResponseHeaders.
    Headers headers = (Headers)message.getProperties().get("com.ixroza.message.TRANSPORT_HEADERS");

    if (headers != null)
    {
      for (Header header : headers.getHeaders())
      {
        builder.header(header.getName(), header.getValue());
      }
    }

    return builder;
  }

  protected synchronized List<ParameterProcessor> getProcessors(Method method, Object[] args) throws GException
  {
    // Builds one processor per method parameter on the first call for a method name, then serves
    // later calls, from any thread, from the cache.
    List<ParameterProcessor> result = processors.get(method.getName());

    if (result == null)
    {
      result = new ArrayList<ParameterProcessor>(args.length);
      // The list is cached before it is filled. If the binding has no operation or no parameter
      // parts, the empty list stays cached for every later call with this name.
      processors.put(method.getName(), result);

      HttpOperation operation = port.getBinding().getOperation(method.getName());

      if (operation != null)
      {
        Message message = operation.getInput().getMessage();

        // Only include "Parameter" parts
        List<Part> parts = operation.getParameterParts();

        if (parts != null)
        {
          int partIndex = 0;

          for (Annotation[] annotations : method.getParameterAnnotations())
          {
            // A @Context parameter takes no WSDL part, so partIndex does not advance. Later
            // parameters still line up with the parameter parts in order.
            Context context = (Context)getAnnotation(Context.class, annotations);

            if (context != null)
            {
              // TODO: Check object against allowable context field objects.
              result.add(new IgnorePartProcessor());
            }
            else
            {
              // Each non-context parameter consumes the next parameter part in WSDL order.
              Part part = parts.get(partIndex++);

              // Name part as per target namespace.
              QName partName = new QName(message.getQName().getNamespaceURI(), part.getName());

              HttpParameter parameter = operation.getParameter(part.getName());

              // A part with no HTTP parameter binding, or bound as "entity", is serialized through
              // a message body writer. Other bindings (for example path or query) pass the
              // argument object through unchanged.
              if ((parameter == null) || (parameter.getType().equals("entity")))
              {
                // Look for content-type information.
                String contentType = this.getInHeader("Content-Type");

                // The content type is fixed when the processor is built, from the calling thread's
                // Content-Type request header on first use, or else the operation's first input
                // serialization. Later calls reuse it even if their headers differ.
                if (contentType == null)
                {
                  List<String> contentTypes = operation.getInputSerializations();

                  if ((contentTypes != null) && (!contentTypes.isEmpty()))
                  {
                    contentType = contentTypes.get(0);
                  }
                }

                result.add(new SetDataSourceProcessor(partName, contentType));
              }
              else
              {
                // Default to passing part through as is.
                result.add(new SetPartProcessor(partName));
              }
            }
          }
        }
      }
    }

    return result;
  }

  protected String getInHeader(String name)
  {
    // Reads the current thread's context, which getContext creates on demand, so this never
    // returns a context from another thread.
    CallingContext context = gContext.getContext();

    if (context.inHeaders != null)
    {
      Header header = context.inHeaders.getHeader(name);

      if (header != null)
      {
        return header.getValue();
      }
    }

    return null;
  }

  public Annotation getAnnotation(Class type, Annotation[] annotations)
  {
    for (Annotation annotation : annotations)
    {
      // Matches on the exact annotation type and returns the first match, or null when none is
      // present.
      if (annotation.annotationType().equals(type)) return annotation;
    }

    return null;
  }

  protected DataHandler getDataHandler(Object entity, String contentType) throws MessagingException
  {
    // Use default writers that are available locally.
    WriterDataSource ds = getDataSource(entity, contentType);

    // Returns null for a null entity, because getDataSource does.
    if (ds != null)
    {
      return new WriterDataHandler(ds);
    }

    return null;
  }

  protected WriterDataSource getDataSource(Object entity, String contentType) throws MessagingException
  {
    // A null argument yields a null part in the message rather than an error.
    if (entity == null) return null;

    try
    {
      Class<?> type = entity.getClass();
      java.lang.reflect.Type genericType = type;

      // Check for generic type.
      if (entity instanceof GenericEntity<?>)
      {
        GenericEntity<?> genericEntity = (GenericEntity<?>)entity;

        // For a GenericEntity, the wrapped value is written, and its raw and generic types guide
        // the writer lookup instead of GenericEntity's own class.
        type = genericEntity.getRawType();
        genericType = genericEntity.getType();
        entity = genericEntity.getEntity();
      }

      // Find an appropriate message body writer.
      MediaType contentMediaType = null;

      // With no content type given, the registry picks a media type for which some writer accepts
      // this class. If none exists, application/octet-stream is used. A given content type is
      // parsed as a single media type.
      if (contentType == null)
      {
        contentMediaType = providers.getMessageBodyWriterMediaTypeLimitByIsWritable(type, RuntimeContextTLS.getRuntimeContext());

        if (contentMediaType == null)
        {
          contentType = "application/octet-stream";
          contentMediaType = MediaType.valueOf(contentType);
        }
      }
      else
      {
        // TODO: Handle multiple content types...
        contentMediaType = MediaType.valueOf(contentType);
      }

      // Annotations are passed as null for both lookup and writing, so writers that depend on
      // parameter annotations see none.
      MessageBodyWriter writer = providers.getMessageBodyWriter(type, genericType, null, contentMediaType, RuntimeContextTLS.getRuntimeContext());

      if (writer == null)
      {
        throw new MessagingException("No writer found for ["+type+"]["+contentType+"]");
      }

      MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
      headers.putSingle("Content-Type", contentMediaType.toString());

      // The data source carries the writer and entity, along with a single Content-Type header
      // built from the chosen media type.
      return new WriterDataSource(writer, entity,
          type, genericType, (Annotation[])null,
          contentMediaType, headers);
    }
    catch (WebApplicationException wae)
    {
      log.error(wae);
      throw new MessagingException(wae);
    }
  }

  protected <T> T readEntity(Class<T> type, java.lang.reflect.Type genericType, InputStream is, String contentType) throws MessagingException
  {
    // Any missing input (type, content type, or stream) yields null instead of an exception. An
    // empty content type counts as missing.
    if ((type == null) || (contentType == null) || (contentType.length() == 0) || (is == null)) return null;

    try
    {
      MediaType contentMediaType = MediaType.valueOf(contentType);
      MessageBodyReader<T> reader = this.providers.getMessageBodyReader(type, genericType, null, contentMediaType, RuntimeContextTLS.getRuntimeContext());

      if (reader == null)
      {
        throw new MessagingException("No reader found for ["+type+"]["+contentType+"]");
      }

      MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
      headers.putSingle("Content-Type", contentMediaType.toString());

      // The reader gets only a Content-Type header, not the reply's other transport headers.
      T result = reader.readFrom(type, genericType, null, contentMediaType, headers, is);

      // Burn remaining bytes from stream.
      exhaustStream(is);

      return result;
    }
    catch (WebApplicationException wae)
    {
      log.error(wae);
      throw new MessagingException(wae);
    }
    catch (IOException ioEx)
    {
      log.error(ioEx);
      throw new MessagingException(ioEx);
    }
  }

  /**
   * Drains whatever the reader left unread. Read failures are swallowed, so a successfully read
   * entity is still returned.
   */
  protected void exhaustStream(InputStream istrm) throws IOException
  {
    // Burn remaining bytes from stream.
    try
    {
      while (istrm.read() != -1);
    }
    catch (IOException ioEx)
    {
      // The IOException is logged only when debug logging is on; otherwise it is dropped silently.
      if (log.isDebugEnabled())
      {
        log.debug("IOException in reading from the stream just to exhaust the stream. This exception will be ignored");
        log.error(ioEx);
      }
    }
  }

  //--------------------------------------------------------------------------
  // WinkClient Methods

  public void clear()
  {
    // Pops and clears every context on this thread, including nested ones, and then removes the
    // thread's stack.
    gContext.clear();
  }

  //--------------------------------------------------------------------------
  // Inner Classes

  private interface ParameterProcessor
  {
    /**
     * Adds zero or one part to the message for one argument, in the order fixed by getProcessors.
     */
    public void process(Object arg, WSDLMessage message) throws MessagingException;
  }

  private class IgnorePartProcessor implements ParameterProcessor
  {
    public void process(Object arg, WSDLMessage message)
    {
      // Ignore part.
    }
  }

  /**
   * Adds the argument object itself as the part value, without serialization.
   */
  private class SetPartProcessor implements ParameterProcessor
  {
    private QName name;

    public SetPartProcessor(QName name)
    {
      this.name = name;
    }

    public void process(Object arg, WSDLMessage message)
    {
      message.addPart(name, arg);
    }
  }

  /**
   * Serializes the argument like SetDataSourceProcessor, but wraps it in a WriterDataHandler
   * inside a DataHandlerSource.
   */
  private class SetDataHandlerProcessor implements ParameterProcessor
  {
    private QName name;
    private String contentType;

    public SetDataHandlerProcessor(QName name, String contentType)
    {
      this.name = name;
      this.contentType = contentType;
    }

    public void process(Object arg, WSDLMessage message) throws MessagingException
    {
      // Create a data handler.
      message.addPart(name, new DataHandlerSource(getDataHandler(arg, contentType)));
    }
  }

  /**
   * The part value is a WriterDataSource, which holds the writer and entity, or null for a null
   * argument.
   */
  private class SetDataSourceProcessor implements ParameterProcessor
  {
    private QName name;
    private String contentType;

    public SetDataSourceProcessor(QName name, String contentType)
    {
      this.name = name;
      this.contentType = contentType;
    }

    public void process(Object arg, WSDLMessage message) throws MessagingException
    {
      // Create a data source.
      message.addPart(name, getDataSource(arg, contentType));
    }
  }


  /**
   * Clears the stored map in place. Because setInAttachments keeps the caller's map by reference,
   * this also empties that map.
   */
  @Override
  public void clearInAttachments()
  {
    // With no attachments or headers set, the clear methods have nothing to clear.
    if (gContext.getContext().inAttachments != null) gContext.getContext().inAttachments.clear();
  }

  @Override
  public void clearInHeaders()
  {
    if (gContext.getContext().inHeaders != null) gContext.getContext().inHeaders.clear();
  }

  @Override
  public Headers getOutHeaders()
  {
    return gContext.getContext().outHeaders;
  }

  @Override
  public void setInHeaders(Headers headers)
  {
    // Stores the caller's Headers object by reference. sendMessage may later place this same
    // object in a request's properties.
    gContext.getContext().inHeaders = headers;
  }

  @Override
  public void setInHeader(String name, String value) throws GException
  {
    // Creates the Headers lazily through headersFactory, so setHeadersFactory must have been
    // called before the first header is set on a thread.
    if (gContext.getContext().inHeaders == null)
    {
      gContext.getContext().inHeaders = headersFactory.createHeaders();
    }

    gContext.getContext().inHeaders.setHeader(name, value);
  }

  @Override
  public Map getOutAttachments()
  {
    return gContext.getContext().outAttachments;
  }

  @Override
  public void setInAttachments(Map attachments)
  {
    gContext.getContext().inAttachments = attachments;
  }

  @Override
  public void setSecuritySubjects(Map subjects)
  {
    gContext.getContext().subjects = subjects;
  }

  @Override
  public void clearSecuritySubjects()
  {
    gContext.getContext().subjects =  null;
  }

  @Override
  public void clearLocation()
  {
    gContext.getContext().location = null;
  }

  @Override
  public void setLocation(String location)
  {
    // Passed to component.invoke as the target location. clearLocation resets it to null.
    gContext.getContext().location = location;
  }

  @Override
  public void setEndpoint(String endpointName)
  {
    // Passed to component.invoke as the endpoint name. It is reset only by the context's clear.
    gContext.getContext().endpoint = endpointName;
  }

  @Override
  public void setInProperties(Map props)
  {
    // The map is stored by reference but is copied into each request, so sendMessage never
    // modifies it.
    gContext.getContext().inProperties = props;
  }

  @Override
  public void setInProperty(String name, Object value)
  {
    if (gContext.getContext().inProperties == null)
    {
      gContext.getContext().inProperties = new HashMap();
    }

    gContext.getContext().inProperties.put(name, value);
  }

  @Override
  public void setService(QName service)
  {
    // Overrides the constructor's service for later calls on this context only.
    gContext.getContext().service = service;
  }
  @Override
  public void startRequest()
  {
    // Pushes a fresh, empty context. Settings made before are hidden until the matching endRequest
    // pops back to them.
    gContext.startRequestContext();
  }
  @Override
  public void endRequest()
  {
    // Must be paired with startRequest. Popping an empty stack throws EmptyStackException.
    gContext.endRequest();
  }

  /**
   * Holds one stack of contexts per thread. The top entry is the context every accessor and
   * sendMessage use.
   */
  private static class CallingContextThreadLocal extends ThreadLocal<Stack<CallingContext>>
  {
    @Override
    public Stack<CallingContext> initialValue()
    {
      return new Stack<CallingContext>();
    }
    private Stack<CallingContext> getContextStack()
    {
      // After clear() stores null, get() returns that null instead of calling initialValue again,
      // so the stack is recreated here.
      Stack<CallingContext> stack = super.get();

      if (stack == null)
      {
        stack = new Stack<CallingContext>();
        super.set(stack);
      }

      return stack;
    }
    public CallingContext getContext()
    {
      Stack<CallingContext> stack = getContextStack();

      // Lazily creating a context means setters and sendMessage work on a thread that never called
      // startRequest.
      if (stack.size() == 0)
      {
        stack = startRequestContext();
      }

      return stack.peek();
    }

    public Stack<CallingContext> startRequestContext()
    {
      Stack<CallingContext> stack = getContextStack();

      stack.push(new CallingContext());

      return stack;
    }

    public void endRequest()
    {
      Stack<CallingContext> stack = getContextStack();
      // The popped context is cleared, dropping its references to attachments, headers and
      // subjects.
      CallingContext callingContext = stack.pop();
      callingContext.clear();
    }

    public void clear()
    {
      Stack<CallingContext> stack = getContextStack();
      while (stack.size() > 0)
      {
        CallingContext callingContext = stack.pop();
        callingContext.clear();
      }// while
      // Setting null leaves the thread with no stack. The next access creates a new empty one
      // through getContextStack.
      super.set(null);
    }
  }

  /**
   * A class to represent information used internally by this client. This data
   * is stored in a threadlocal with one instance per thread.
   */
  private static class CallingContext
  {
    // Attachments sent with the request and received with the response.
    Map inAttachments;
    Map outAttachments;
    // Security subjects available before successful invocation via accessor.
    Map subjects;
    // Properties available before successful invocation via accessor.
    Map inProperties;
    // Headers available before successful invocation via accessor.
    Headers inHeaders;
    Headers outHeaders; // Headers available after successful invocation via accessor?
    // Endpoint and location available before successful invocation via accessor.
    String location;
    String endpoint;
    QName service;
    /**
     * Written only by sendMessage: zero until the first call on this context, then the HTTP status
     * of the last call.
     */
    int status=0;
    /**
     * status is not reset here. sendMessage zeroes it at the start of each call.
     */
    public void clear()
    {
      inProperties = null;
      subjects = null;
      outAttachments = null;
      inAttachments = null;
      outHeaders = null;
      inHeaders = null;
      endpoint = null;
      location = null;
      service = null;
    }
  }
  
  /*
   * JAXRSClient methods: the WinkClient methods under other names, on the same per-thread context.
   */
  public void setRequestHeaders(MultivaluedMap<String, String> headers) throws GException {
    // Replaces the context's request headers with a new set. Each value of a multi-valued name is
    // added as a separate header. For example, Accept=[a, b] gives two Accept headers.
    Headers result = headersFactory.createHeaders();
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      for (String value : header.getValue()) {
        result.addHeader(header.getKey(), value);
      }
    }
    this.setInHeaders(result);
  }

  public void setRequestHeader(String name, String value)
      throws GException {
    this.setInHeader(name, value);
  }

  public void clearRequestHeaders() {
    this.clearInHeaders();
  }

  public MultivaluedMap<String, String> getResponseHeaders() {
    // Returns null when the last call stored no transport headers or an empty set; otherwise each
    // header part becomes one value under the header's name.
    Headers headers = getOutHeaders();
    if(headers != null)
    {
      Header[] values = headers.getHeaders();
      if(values!=null && values.length>0)
      {
        MultivaluedMap<String, String> result =  new MultivaluedMapImpl<String, String>();
        for(Header header: values)
        {
          try {
            HeaderPart[] parts = header.getParts();
            if(parts!=null && parts.length>0)
            {
              for(HeaderPart part : parts)
              {
                result.add(header.getName(), part.getValue());
              }// for
            }// if
          } catch (GException e) {
            // A header whose parts cannot be read is logged and left out; the remaining headers
            // are still returned.
            log.error(e);
          }// catch
        }// for
        return result;
      }// if
    }// if
    return null;
  }

  public void setRequestAttachments(Map<String, DataHandler> attachments) {
    this.setInAttachments(attachments);
  }

  public void addRequestAttachment(String name, DataHandler attachment) {
    // Creates the attachment map lazily. A map set earlier is added to in place.
    if (gContext.getContext().inAttachments == null) {
      this.setInAttachments(new HashMap());
    }
    gContext.getContext().inAttachments.put(name, attachment);
  }

  public void setRequestProperties(Map<String, String> props) {
    this.setInProperties(props);
  }

  public void setRequestProperty(String name, Object value) {
    this.setInProperty(name, value);
  }

  public Map<String, DataHandler> getResponseAttachments() {
    return this.getOutAttachments();
  }


  public void clearRequestAttachments() {
    this.clearInAttachments();
  }

  public int getResponseStatus() {
    // For a call that failed with an HttpException, this is the HTTP error code recorded before
    // the WebApplicationException was thrown.
    return gContext.getContext().status;
  }

}
