/*
 * Unauthenticated state endpoints that clients poll while the bundle starts. GET /state reads the
 * ProductState from ServicesInformationProvider and copies it into a ProductStateInfo, together
 * with a separately read starting flag. It also rewrites the default service URL for the current
 * request. GET /state/started turns the starting flag into an HTTP status, so a client can wait
 * for startup with a plain status check.
 */
package com.jetbrains.bundle.backend.rest;

import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.backend.model.ProductStateInfo;
import com.jetbrains.bundle.util.BundleUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/state", produces = MediaType.APPLICATION_JSON_VALUE)
public class ProductStateController {
  @Autowired
  ServicesInformationProvider myServicesInformationProvider;

  /**
   * AuthInterceptor exempts this path, so no token is needed.
   */
  @RequestMapping(method = RequestMethod.GET)
  public ProductStateInfo getProductStateInfo(@RequestParam(value = "fields", required = false) String fields,
                                              HttpServletRequest request) {
    final ProductState productState = myServicesInformationProvider.getProductState();
    // Before any product state is available, the handler returns null, and the client gets a reply
    // with no JSON body.
    if (productState == null) {
      return null;
    }
    // The starting flag and the product state come from two separate calls. The stored default URL
    // goes through BundleUtil.resolveServiceUrlForClient together with the incoming request before
    // it is returned.
    return new ProductStateInfo(myServicesInformationProvider.isBundleStarting(), productState.isWizard(),
                                productState.getProductName(), productState.getProductPresentationName(),
                                BundleUtil.resolveServiceUrlForClient(request, productState.getDefaultServiceUrl()),
                                productState.getRunId());
  }

  /**
   * Returns 503 with body "STARTING" while the bundle is starting and 200 "OK" after that, so a
   * poller can simply wait for a 200.
   */
  @RequestMapping(value = "/started", method = RequestMethod.GET)
  public ResponseEntity<String> getProductStarted() {
    if (myServicesInformationProvider.isBundleStarting()) {
      return new ResponseEntity<>("STARTING", HttpStatus.SERVICE_UNAVAILABLE);
    }
    return new ResponseEntity<>("OK", HttpStatus.OK);
  }
}
