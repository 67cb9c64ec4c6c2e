/*
 * Stand-in for the platform's kd.sdk.annotation.SdkInternal, written from its callers: marks a type
 * as internal to the SDK.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface SdkInternal {
}
