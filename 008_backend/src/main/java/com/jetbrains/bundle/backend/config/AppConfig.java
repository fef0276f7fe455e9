/*
 * Spring MVC configuration that adds two interceptors to every request and exposes the bundle
 * facade, the services information provider and an authenticator as beans. The authenticator is
 * built on the facade bean and handed to AuthInterceptor, so controllers get their BundleFacade
 * and the token check through the same bean methods.
 */
package com.jetbrains.bundle.backend.config;

import com.jetbrains.bundle.api.internal.backend.BundleFacade;
import com.jetbrains.bundle.api.internal.backend.BundleFacadeHelper;
import com.jetbrains.bundle.api.internal.services.ServicesInformationHelper;
import com.jetbrains.bundle.api.internal.services.ServicesInformationProvider;
import com.jetbrains.bundle.backend.rest.AuthInterceptor;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.impl.AuthenticatorCountingAttemptsImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.WebContentInterceptor;

@Configuration
@EnableWebMvc
public class AppConfig implements WebMvcConfigurer {
  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    final WebContentInterceptor webContentInterceptor = new WebContentInterceptor();
    // A zero cache period plus a no-store Cache-Control header tell clients and proxies not to
    // reuse any response, including responses that carry settings or tokens.
    webContentInterceptor.setCacheSeconds(0);
    webContentInterceptor.setCacheControl(CacheControl.noStore());
    registry.addInterceptor(webContentInterceptor);
    // Interceptors run in registration order, so the cache headers are applied before the token
    // check.
    registry.addInterceptor(new AuthInterceptor(getAuthenticator()));
  }

  @Bean
  public Authenticator getAuthenticator() {
    // The attempt-counting authenticator receives the facade through its bean method;
    // AuthInterceptor gets this authenticator through getAuthenticator().
    return new AuthenticatorCountingAttemptsImpl(getBundleFacade());
  }

  @Bean
  public ServicesInformationProvider getServicesInformationProvider() {
    return ServicesInformationHelper.getServicesInformationProvider();
  }

  @Bean
  public BundleFacade getBundleFacade() {
    return BundleFacadeHelper.getBundleFacade();
  }
}
