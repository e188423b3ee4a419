-- The chat server of the direct chat (Debian's prosody) on this machine, for tries and tests.
-- Start it from the repository root: prosody --config chat-server/prosody.cfg.lua
-- The app reaches it through the string resources xmpp_domain / xmpp_host and the integer xmpp_port.
daemonize = false
pidfile = ".prosody/prosody.pid"
data_path = ".prosody/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "register", "presence", "message", "iq", "ping", "vcard", "offline" }
modules_disabled = { "s2s", "tls", "posix" }
run_as_root = true
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 10000
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = ".prosody/prosody.log", error = ".prosody/prosody.err" }
certificates = "."
VirtualHost "localhost"
