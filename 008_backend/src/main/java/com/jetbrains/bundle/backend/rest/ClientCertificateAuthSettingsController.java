/*
 * REST endpoints under /certificateAuth that read and replace the client certificate
 * authentication settings through BundleFacade. The POST handler checks the JSON body first and
 * then passes the enabled flag and certificate data to the facade. The GET handler turns the
 * facade's settings into the same JSON shape. Both take the token as a required parameter;
 * AuthInterceptor checks its value before the handler runs.
 */
package com.jetbrains.bundle.backend.rest;

import com.jetbrains.bundle.api.clientcert.model.ClientCertAuthSettings;
import com.jetbrains.bundle.api.exceptions.BundleBackendException;
import com.jetbrains.bundle.api.internal.backend.BundleFacade;
import com.jetbrains.bundle.client.model.CertificateAuthSettingsJSON;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.jetbrains.bundle.backend.rest.AuthInterceptor.AUTH_PARAMETER;

@RestController
@RequestMapping(value = "/certificateAuth", produces = MediaType.APPLICATION_JSON_VALUE)
public class ClientCertificateAuthSettingsController {

  @Autowired
  private BundleFacade myBundleFacade;

  /**
   * Replaces the settings; a RuntimeException from a check below becomes a 500 UNEXPECTED error
   * whose reason is the exception message, while a BundleBackendException from the facade becomes
   * a 400.
   */
  @RequestMapping(method = RequestMethod.POST)
  public void updateCertificateAuthSettings(@RequestBody CertificateAuthSettingsJSON requestBody,
                                            @RequestParam(AUTH_PARAMETER) String bundleBackendToken,
                                            @RequestParam(value = "fields", required = false) String fields) throws BundleBackendException {
    if (requestBody == null) {
      throw new RuntimeException("Empty request body");
    }
    // Turning the feature on needs certificate data: with enabled true, a null or empty value is
    // refused. Turning it off is accepted even with no certificate, and the null is passed to the
    // facade as it is.
    if (requestBody.isEnabled() && (requestBody.getCertBase64Der() == null || requestBody.getCertBase64Der().isEmpty())) {
      throw new RuntimeException(
        "At least one certificate should be specified if client certificate authentication is enabled");
    }

    myBundleFacade.changeClientCertificateAuthSettings(requestBody.isEnabled(), requestBody.getCertBase64Der());
  }


  /**
   * Reads the current settings. The token is bound as a required parameter, so Spring rejects a
   * call that omits it.
   */
  @RequestMapping(method = RequestMethod.GET)
  public CertificateAuthSettingsJSON getCertificateAuthSettings(@RequestParam(AUTH_PARAMETER) String bundleBackendToken,
                                                                @RequestParam(value = "fields", required = false) String fields)
    throws BundleBackendException {

    // The facade's base64 certificate value is copied into the JSON reply unchanged.
    final ClientCertAuthSettings settings = myBundleFacade.getClientCertificateAuthSettings();
    return new CertificateAuthSettingsJSON(settings.isEnabled(), settings.getCertBase64Encoded());
  }
}
