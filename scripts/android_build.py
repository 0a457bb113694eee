#!/usr/bin/env python3
"""What the Android Gradle plugin would do, for Maven (run in generate-sources by pom.xml).

1. Unpacks every AAR that maven-dependency-plugin copied: classes.jar (and libs/*.jar) into
   target/classes (main scope) or target/test-classes (test scope only), res/ into target/aar-res.
   WireGuard's GoBackend is left out: stubs/app holds its stand-in.
2. Rewrites the two values.xml forms that Debian's (Android 10) aapt can't read.
3. Pins every resource of src/main/res to the id the given R.java holds (target/generated-res/values/public.xml).
4. Links the resources with aapt: target/resources.ap_ and an R class for every library package;
   aapt's own com/garbevan/ultimate/R.java is dropped, the given one stays.
5. Lists the sources in the build: target/kotlin-sources mirrors src/main/java (target/kotlin-test-sources
   src/test/java) less the files that README.md names under "Kept out of the build".
6. Writes com/android/tools/test_config.properties, through which Robolectric finds the app.
"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
java_src = os.path.join(root, "src/main/java")
res_src = os.path.join(root, "src/main/res")
manifest = os.path.join(root, "src/main/AndroidManifest.xml")
app_package = "com.garbevan.ultimate"
framework = "/usr/share/android-framework-res/framework-res.apk"
left_out = re.compile(r"^com/wireguard/android/backend/GoBackend")


def aar_files(folder):
    path = os.path.join(target, "aars", folder)
    return {f: os.path.join(path, f) for f in sorted(os.listdir(path)) if f.endswith(".aar")} if os.path.isdir(path) else {}


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/") or left_out.match(entry):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def unpack_aar(name, path, classes_dest, res_dest):
    """Returns the AAR's manifest package when it has resources."""
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(aar.read(entry), classes_dest)
        if res_dest is None:
            return None
        package = re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode()
        res_entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not res_entries:
            return None
        for entry in res_entries:
            out = os.path.join(res_dest, name, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = aar.read(entry)
            if entry.endswith("values.xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
        return package


def unpack_all():
    stamp = os.path.join(target, "aar-res", ".unpacked")
    main, test = aar_files("main"), aar_files("test")
    if os.path.exists(stamp) and open(stamp).read() == repr(sorted(main)) + repr(sorted(test)):
        return open(os.path.join(target, "aar-res", ".packages")).read().split()
    packages = []
    for name, path in main.items():
        package = unpack_aar(name, path, os.path.join(target, "classes"), os.path.join(target, "aar-res"))
        if package:
            packages.append(package)
    for name, path in test.items():
        if name not in main:
            unpack_aar(name, path, os.path.join(target, "test-classes"), None)
    with open(os.path.join(target, "aar-res", ".packages"), "w") as f:
        f.write("\n".join(packages))
    with open(stamp, "w") as f:
        f.write(repr(sorted(main)) + repr(sorted(test)))
    return packages


def existing_resources():
    """(type, name) of every resource that src/main/res defines."""
    found = set()
    for folder in os.listdir(res_src) if os.path.isdir(res_src) else []:
        kind = folder.split("-")[0]
        for file in os.listdir(os.path.join(res_src, folder)):
            path = os.path.join(res_src, folder, file)
            if kind != "values":
                found.add((kind, file.split(".")[0]))
                continue
            text = open(path, encoding="utf-8").read()
            for tag, item_type, name in re.findall(r'<(\w+)(?:\s+type="(\w+)")?\s+name="([^"]+)"', text):
                if tag == "public":
                    continue
                kind_of = item_type or {"declare-styleable": "styleable", "string-array": "array",
                                        "integer-array": "array"}.get(tag, tag)
                found.add((kind_of, name))
    return found


def write_public_xml():
    text = open(os.path.join(java_src, "com/garbevan/ultimate/R.java"), encoding="utf-8").read()
    exists = existing_resources()
    lines = []
    for kind, body in re.findall(r"class (\w+) \{(.*?)\n    \}", text, re.S):
        for field, value in re.findall(r"int (\w+) = (\d+);", body):
            name = field.replace("_", ".") if kind == "style" else field
            if kind == "id":
                lines.append(f'  <item type="id" name="{name}"/>')
            elif (kind, name) not in exists:
                continue
            lines.append(f'  <public type="{kind}" name="{name}" id="0x{int(value):08x}"/>')
    out = os.path.join(target, "generated-res/values")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "public.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(lines) + "\n</resources>\n")


def link(packages):
    r_out = os.path.join(target, "generated-sources/r")
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
            "-S", os.path.join(target, "generated-res"), "-S", res_src]
    for name in sorted(os.listdir(os.path.join(target, "aar-res"))):
        res = os.path.join(target, "aar-res", name, "res")
        if os.path.isdir(res):
            args += ["-S", res]
    args += ["-I", framework, "-J", r_out, "-F", os.path.join(target, "resources.ap_")]
    if packages:
        args += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(args, check=True)
    os.remove(os.path.join(r_out, app_package.replace(".", "/"), "R.java"))


def mirror_sources():
    readme = open(os.path.join(root, "README.md"), encoding="utf-8").read()
    section = readme.split("## Kept out of the build", 1)[1].split("\n## ", 1)[0]
    kept_out = set(re.findall(r"^- `(src/(?:main|test)/java/[^`]+)`", section, re.M))
    for source, mirror in ((java_src, "kotlin-sources"), (os.path.join(root, "src/test/java"), "kotlin-test-sources")):
        mirror = os.path.join(target, mirror)
        shutil.rmtree(mirror, ignore_errors=True)
        for folder, _, files in os.walk(source):
            for file in files:
                path = os.path.join(folder, file)
                if os.path.relpath(path, root) in kept_out:
                    continue
                link_path = os.path.join(mirror, os.path.relpath(path, source))
                os.makedirs(os.path.dirname(link_path), exist_ok=True)
                os.symlink(path, link_path)


def write_test_config():
    out = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                f"android_custom_package={app_package}\n")


packages = unpack_all()
write_public_xml()
link(packages)
mirror_sources()
write_test_config()
