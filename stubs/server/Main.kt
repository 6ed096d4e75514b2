// A stand-in of the app's server for local runs and tests: starts it on its own and prints how to
// reach it (see README). Not part of the app.
package stubs.server

import java.io.File

/** Стенд сам по себе: работает, пока процесс не остановят (Ctrl-C). */
fun main() {
    val server = StandInServer.start()
    val pem = File(System.getProperty("java.io.tmpdir"), "stand-in-ca.pem")
    pem.writeText(StandInServer.ca.certificatePem())
    println("Stand-in server for https://${StandInServer.HOST} is up: HTTPS proxy ${server.proxyHost}:${server.port}")
    println("CA certificate: ${pem.path}")
    println("Try: curl --proxy http://${server.proxyHost}:${server.port} --cacert ${pem.path} https://${StandInServer.HOST}/health")
    println("Another JVM: -Dhttps.proxyHost=${server.proxyHost} -Dhttps.proxyPort=${server.port} " +
        "-Djavax.net.ssl.trustStore=${StandInServer.trustStore.path} -Djavax.net.ssl.trustStoreType=PKCS12 " +
        "-Djavax.net.ssl.trustStorePassword=${StandInServer.TRUST_PASSWORD}")
    Thread.currentThread().join()
}
