package com.obvefen.health;

import com.obvefen.forms.database.UserDBUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Component;

/**
 * Whether the user database keeps characters outside Latin-1 (its tables must be UTF-8).
 * obvefen.db.check.encoding=false skips the check (status UNKNOWN); with
 * obvefen.db.encoding.error=false a failed check is a WARNING instead of DOWN.
 */
@Component
public class Utf8SchemaHealthIndicator extends AbstractHealthIndicator {

    public static final Status WARNING = new Status("WARNING", "The user database does not keep UTF-8 text");

    @Value("${obvefen.db.check.encoding:true}")
    private boolean checkEncoding = true;

    @Value("${obvefen.db.encoding.error:true}")
    private boolean wrongEncodingError = true;

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        if (!checkEncoding) {
            builder.unknown().withDetail("check", "skipped (obvefen.db.check.encoding=false)");
            return;
        }
        Exception ex = UserDBUtil.checkUserDBUtf8();
        if (ex == null)
            builder.up();
        else if (wrongEncodingError)
            builder.down(ex);
        else
            builder.status(WARNING).withDetail("error", ex.getMessage());
    }
}
