/*
 * GET /bundleBackendStatus does nothing and returns 200; AuthInterceptor exempts it, so it works
 * as a tokenless liveness probe.
 */
package com.jetbrains.bundle.backend.rest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/bundleBackendStatus")
public class StatusController {
  @RequestMapping(method = RequestMethod.GET)
  public void getStatus() {
  }
}
