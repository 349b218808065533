/** A package whose @XmlSchema sets no namespace. */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED)
package com.ixroza.jbi.jaxrs.wsdl.builder.defaults;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
