package com.lorvemex.core.utilities;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.signOn.IUserPrincipal;
import com.lorvemex.core.signOn.UserPasswordPrincipal;
import com.lorvemex.core.webService.epr.IBaseServiceEndpointReference;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;

/**
 * Stand-in (host) for the framework's web service helpers. The view data (the process view's data,
 * null when there is no view) is read when it is process data; the input data is read first.
 */
public class WebServicesUtil {

    public static final IApplicationProcessDataType HEADER_USER_ID_DATA =
            new ApplicationProcessDataType("lorvemex.webService.HeaderUserId", String.class.getName());
    public static final IApplicationProcessDataType HEADER_DEVICE_DATA =
            new ApplicationProcessDataType("lorvemex.webService.HeaderDevice", String.class.getName());

    private static final IApplicationProcessDataType LOCATION_ID_DATA =
            new ApplicationProcessDataType("lorvemex.coreUI.LocationId", String.class.getName());

    private WebServicesUtil() {
    }

    public static String getUserPin(Object viewData) {
        return read(null, viewData, CoreUIDataTypes.USER_PIN_DATA);
    }

    public static String getUserId(IApplicationProcessData inputData, Object viewData) {
        return read(inputData, viewData, CoreUIDataTypes.USER_ID_DATA);
    }

    public static String getDeviceId(IApplicationProcessData inputData, Object viewData) {
        return read(inputData, viewData, CoreUIDataTypes.DEVICE_ID_DATA);
    }

    public static String getLocationId(Object viewData) {
        return read(null, viewData, LOCATION_ID_DATA);
    }

    /** A user/password principal for the user id and pin, or null without both. */
    public static IUserPrincipal getUserPrincipalForEPR(IBaseServiceEndpointReference endpointReference,
            String operation, String locationId, String userId, String userPin) {
        return userId == null || userPin == null ? null : new UserPasswordPrincipal(userId, userPin, null);
    }

    /** Sets the principal on the endpoint reference; nothing for a null principal. */
    public static void updateEPRFromCredentials(IBaseServiceEndpointReference endpointReference, IUserPrincipal principal) {
        if (endpointReference != null && principal != null) {
            endpointReference.setUserPrincipal(principal);
        }
    }

    private static String read(IApplicationProcessData inputData, Object viewData, IApplicationProcessDataType type) {
        try {
            if (inputData != null && inputData.containsNotNullData(type)) {
                return inputData.getData(type).toString();
            }
            if (viewData instanceof IApplicationProcessData && ((IApplicationProcessData) viewData).containsNotNullData(type)) {
                return ((IApplicationProcessData) viewData).getData(type).toString();
            }
        } catch (ApplicationProcessException e) {
            // present items were checked first
        }
        return null;
    }
}
