package io.zennenex.guardian.federation.utils.oauth2.web.filter;

/**
 * Stand-in for one of the single sign-on library's OAuth2 web filters (the maker's library is not
 * served). Only its name is used: the stand-in configuration source refuses OAuth2 before any
 * filter is installed.
 */
public class OAuth2RequestWrapperFilter {
}
