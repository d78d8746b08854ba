/*
 * Fetches configuration values from the SDK listener and checks them against a rule for each
 * parameter, turning a missing required value or a value of the wrong type into an SdkException
 * carrying the matching error code. ruleFor supplies the rules, getParameter serves single values
 * and getListParameter list values, and an optional parameter that is unset comes back as null.
 */
package com.selrira.midapp.ast.sdk.configuration;

import app.activation.ComponentType;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.sdk.sdkapi.SdkException;
import com.selrira.midapp.ast.sdk.sdkapi.ErrorCode;

import java.util.List;

public final class ParameterReader {

    private final AstSdkListener listener;
    private static final ComponentType errorComponent = ComponentType.ROUTER;

    public ParameterReader(final AstSdkListener sdkListener) {
        listener = sdkListener;
    }

    /**
     * missingError is null for optional parameters, and it is read only when required is true.
     */
    static final class ParameterRule {
        ErrorCode missingError;
        ErrorCode typeError;
        boolean required;

        public ParameterRule(final ErrorCode missingError, final ErrorCode typeError, final boolean required) {
            this.missingError = missingError;
            this.typeError = typeError;
            this.required = required;
        }
    }

    /**
     * Builds a new rule on every call. Any parameter outside the two supported groups, including
     * those listed explicitly, makes it throw an unchecked RuntimeException rather than an
     * SdkException.
     */
    private static ParameterRule ruleFor(final AstConfigParameter parameter) {
        switch (parameter) {
            /* null and type error, required */
            case CONNECTION_RETRY_COUNTER:
                return new ParameterRule(ErrorCode.PARAM_CONNECTION_RETRY_COUNTER_IS_NULL,
                        ErrorCode.PARAM_CONNECTION_RETRY_COUNTER_TYPE, true);
            case ALLOW_OFFLINE_PIN_VERIFICATION:
                return new ParameterRule(ErrorCode.PARAM_ALLOW_OFFLINE_PIN_VERIFICATION_NULL,
                        ErrorCode.PARAM_ALLOW_OFFLINE_PIN_VERIFICATION_TYPE, true);
            case CONNECTION_RETRY_INTERVAL:
                return new ParameterRule(ErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_IS_NULL,
                        ErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_TYPE, true);
            case BLUETOOTH_DISABLE_TIMEOUT:
                return new ParameterRule(ErrorCode.PARAM_BLUETOOTH_DISABLE_TIMEOUT_NULL,
                        ErrorCode.PARAM_BLUETOOTH_DISABLE_TIMEOUT_TYPE, true);
            case SERVER_BUSY_TIMEOUT:
                return new ParameterRule(ErrorCode.PARAM_SERVER_BUSY_TIMEOUT_IS_NULL,
                        ErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE, true);
            case CERTIFICATE_POLICY:
                return new ParameterRule(ErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL,
                        ErrorCode.PARAM_CERTIFICATE_POLICY_TYPE, true);
            case ALLOWED_HOST_DEVICES:
                return new ParameterRule(ErrorCode.PARAM_ALLOWED_HOST_DEVICES_IS_NULL,
                        ErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE, true);
            case USE_DEVICE_NAME_HARDWARE:
                return new ParameterRule(ErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_IS_NULL,
                        ErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_TYPE, true);
            case USE_DEVICE_NAME_SOFTWARE:
                return new ParameterRule(ErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_IS_NULL,
                        ErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_TYPE, true);
            /* only type error, optional */
            case WHITELIST:
                return new ParameterRule(null, ErrorCode.PARAM_INVALID_WHITELIST_TYPE, false);
            case CONFIG_BUNDLE:
                return new ParameterRule(null, ErrorCode.PARAM_CONFIG_BUNDLE_TYPE, false);
            case WEB_VIEW_ERROR_PAGE:
                return new ParameterRule(null, ErrorCode.PARAM_WEBVIEW_ERROR_PAGE_TYPE, false);
            /* unsupported parameters */
            case WEB_VIEW_BASIC_AUTH:
            case BROWSER_ERROR_CODES:
            case LANGUAGE:
            case USER_CREDENTIALS_PATH:
            default:
                throw new RuntimeException("ConfigParameter not supported");
        }
    }

    /**
     * ruleFor is consulted only when the value is null or of the wrong type, so a value of the
     * requested type is returned even for a parameter that ruleFor does not support. Example:
     * CERTIFICATE_POLICY unset throws its missing code, set to an Integer when String is requested
     * throws its type code, and WEB_VIEW_ERROR_PAGE unset returns null.
     */
    public final <T> T getParameter(final Class<T> clazz, final AstConfigParameter id) throws SdkException {
        Object param = listener.getAppConfigParameter(id);
        if (param == null && ruleFor(id).required) {
            throw new SdkException(errorComponent, ruleFor(id).missingError.getCode());
        } else if (param != null && !clazz.isInstance(param)) {
            throw new SdkException(errorComponent, ruleFor(id).typeError.getCode());
        } else {
            return clazz.cast(param);
        }
    }

    /**
     * The cast checks only that the value is a List, because generic element types are erased: a
     * String in place of a list throws ClassCastException here and becomes the type error, while a
     * list holding other objects passes this check unchanged.
     */
    public final List<String> getListParameter(final AstConfigParameter id) throws SdkException {
        Object param = listener.getAppConfigParameter(id);
        if (param == null && ruleFor(id).required) {
            throw new SdkException(errorComponent, ruleFor(id).missingError.getCode());
        } else {
            try {
                return (List<String>) param;
            } catch (ClassCastException e) {
                throw new SdkException(errorComponent, ruleFor(id).typeError.getCode());
            }
        }
    }
}
