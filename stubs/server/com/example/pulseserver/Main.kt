// Stand-in for the app's messaging server, for running and testing the app on this machine.
// Starts it on 127.0.0.1:443 (HTTPS + WebSocket) and runs until killed.
package com.example.pulseserver

fun main() {
    val server = PulseServer().start()
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Messaging stand-in listening on https://127.0.0.1:443")
    println("Trust store (default CAs + this server's CA) written to ${PulseServer.trustStorePath()}")
    println("Map these host names to 127.0.0.1 (e.g. -Djdk.net.hosts.file=stubs/hosts): ${PulseServer.HOSTS_TO_MAP}")
    Thread.currentThread().join()
}
