/*
 * REST endpoints under /settings that read, update and validate named properties through
 * BundleFacade. Each handler checks that its input is present and then makes one facade call. A
 * missing body becomes a RuntimeException, which RequestErrorHandler answers with 500. A
 * BundleBackendException from the facade is answered with 400 and its own error info. Every
 * handler binds the token as a required parameter; AuthInterceptor checks its value first.
 */
package com.jetbrains.bundle.backend.rest;

import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.backend.BundleFacade;
import com.jetbrains.bundle.client.model.PropertyJSON;
import com.jetbrains.bundle.client.model.UpdatePropertiesRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.jetbrains.bundle.backend.rest.AuthInterceptor.AUTH_PARAMETER;

@RestController
@RequestMapping(value = "/settings", produces = MediaType.APPLICATION_JSON_VALUE)
public class PropertiesController {
  @Autowired
  private BundleFacade myBundleFacade;

  /**
   * Stores one property given in an UpdatePropertiesRequest.
   */
  @RequestMapping(method = RequestMethod.POST)
  public void updateProperty(@RequestBody UpdatePropertiesRequest requestBody,
                             @RequestParam(AUTH_PARAMETER) String bundleBackendToken,
                             @RequestParam(value = "fields", required = false) String fields) throws BundleBackendException {
    // Both the body and its nested property must be present before their name and value are read.
    if (requestBody == null || requestBody.getProperty() == null) {
      throw new RuntimeException("property is not passed in request body");
    }
    // The request's skipValidation flag is passed on, so the caller decides whether the facade
    // validates the value before storing it.
    myBundleFacade.updateProperty(requestBody.getProperty().getName(),
                                  requestBody.getProperty().getValue(), requestBody.isSkipValidation());
  }

  /**
   * POST /settings/candidate takes a bare PropertyJSON, not an UpdatePropertiesRequest.
   */
  @RequestMapping(method = RequestMethod.POST, value = "/candidate")
  public void validateProperty(@RequestBody PropertyJSON property, @RequestParam(AUTH_PARAMETER) String bundleBackendToken,
                               @RequestParam(value = "fields", required = false) String fields) throws BundleBackendException {
    if (property == null) {
      throw new RuntimeException("property is not passed in request body");
    }
    // Only validateProperty is called here; the value is not passed to updateProperty.
    myBundleFacade.validateProperty(property.getName(), property.getValue());
  }

  /**
   * Returns the property name with the value the facade returns for it.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/{propertyName}")
  public PropertyJSON getProperty(@PathVariable("propertyName") String propertyName, @RequestParam(AUTH_PARAMETER) String bundleBackendToken,
                                  @RequestParam(value = "fields", required = false) String fields) throws BundleBackendException {
    if (propertyName == null) {
      throw new RuntimeException("propertyName is not resolved");
    }
    // Whatever the facade returns, null included, is wrapped with the requested name in the reply.
    final String value = myBundleFacade.getProperty(propertyName);
    return new PropertyJSON(propertyName, value);
  }
}
