// Stand-in for the AWS SDK's ClientConfiguration (the services can't be reached here): the app only builds one and hands it on.
package com.amazonaws;

/**
 * Empty, unlike the SDK's, which holds settings such as timeouts.
 */
public class ClientConfiguration {
}
