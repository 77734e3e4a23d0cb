// Stand-in for the portal's date and time service (host side).
package com.vmops.service;

import java.util.Date;

public class DateTimeService {

    public Date getCurrentDate() {
        return new Date();
    }
}
