#!/bin/sh
# Stand-in for the rooted phone's partitions: makes /system, /data, /cache and /sdcard small tmpfs
# mounts on this machine (run as root; safe to run again), with the folders and files the app
# names. /system is left read-only, as on the phone; the app remounts it rw when it writes there.
set -e
for part in /system:64m /data:64m /cache:16m /sdcard:64m; do
	dir=${part%%:*}
	mkdir -p "$dir"
	mountpoint -q "$dir" || mount -t tmpfs -o size=${part#*:},mode=0755 tmpfs "$dir"
done
mount -o remount,rw /system
mkdir -p /system/app /system/bin /system/xbin /system/etc /system/fonts /system/media \
	/data/app /data/data /data/local/tmp /data/system /data/dalvik-cache /cache/recovery
chmod 777 /data/local/tmp
# su is this machine's; the check for Superuser.apk finds its stand-in here
[ -f /system/app/Superuser.apk ] || : > /system/app/Superuser.apk
for tool in /system/bin/toolbox /system/xbin/busybox; do
	cat > "$tool" <<'TOOL'
#!/bin/sh
# Stand-in for the phone's toolbox/busybox: hands on to this machine's busybox, but never
# reboots or powers off this machine.
case "$1" in reboot|poweroff|halt) echo "$1: not on the stand-in phone" >&2; exit 1;; esac
exec busybox "$@"
TOOL
	chmod 755 "$tool"
done
[ -f /system/etc/hosts ] || printf '127.0.0.1\t\t    localhost\n' > /system/etc/hosts
[ -f /system/build.prop ] || cat > /system/build.prop <<'PROP'
# begin build properties
ro.build.id=FRG83
ro.build.version.release=2.2
ro.product.model=Stand-in Phone
ro.product.device=robolectric
# end build properties
ro.sf.lcd_density=240
PROP
mount -o remount,ro /system
