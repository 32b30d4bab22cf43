#!/usr/bin/env python3
"""The Android build steps Maven has no plugin for; pom.xml runs it at `initialize` from the project folder.

1. Each AAR that maven-dependency-plugin copied into target/aars gives its classes.jar and libs/*.jar to
   target/classes (Robolectric's own androidx.test AARs to target/test-classes).
2. aapt2 (Debian package `aapt`) compiles each AAR's res/ and src/main/res, then links them against Debian's
   framework-res.apk (API 29) into target/android/resources.ap_ with the app's R for the manifest package.
   aapt2 10 predates API 30, so library resources are adapted first: material's <macro>s are inlined,
   folders qualified -v30 and above are dropped, and styleable entries for framework attrs API 29 lacks
   (android:lStar) become local attrs of the same field name.
3. Each library package gets an R.java with the names in its R.txt and the merged ids.
4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where all this is.
"""
import glob, io, os, re, shutil, subprocess, zipfile

T, APP = 'target', 'com.elrilio.android'
A, GEN = T + '/android', T + '/generated-sources/r'
FW = '/usr/share/android-framework-res/framework-res.apk'
NEWER_FRAMEWORK_ATTRS = {'lStar': 'float'}  # name: format


def aapt2(*args):
    subprocess.run(['aapt2', *args], check=True)


def below_v30(path):
    version = re.search(r'-v(\d+)$', path.split('/')[1])
    return not version or int(version.group(1)) < 30


def adapt(files):
    """files: {path in the AAR: bytes} -> the same, adapted for aapt2 10 / API 29."""
    text = {n: b.decode('utf-8') for n, b in files.items() if n.endswith('.xml')}
    macros = dict(m for t in text.values() for m in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t))
    for n, t in text.items():
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        t = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], t)
        for attr, fmt in NEWER_FRAMEWORK_ATTRS.items():
            t = t.replace(f'<attr name="android:{attr}"/>', f'<attr name="android_{attr}" format="{fmt}"/>')
        files[n] = t.encode('utf-8')
    return files


def main():
    os.makedirs(A, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    libs, lib_symbols = [], {}  # compiled zips; package -> names its R.txt holds
    for aar in sorted(glob.glob(T + '/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        test = name.startswith('androidx.test')
        flat, stamp = f'{A}/{name}.zip', f'{A}/{name}.done'
        fresh = not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for j in names if fresh else []:
                if j == 'classes.jar' or (j.startswith('libs/') and j.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(z.read(j))) as jar:
                        jar.extractall(T + ('/test-classes' if test else '/classes'),
                                       [n for n in jar.namelist() if not re.match(r'META-INF/[^/]*\.(MF|SF|RSA|DSA)$', n)])
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            res = []
            if rtxt.strip() and not test:
                pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
                lib_symbols.setdefault(pkg, set()).update(tuple(l.split()[:3]) for l in rtxt.splitlines() if l.strip())
                res = [n for n in names if n.startswith('res/') and not n.endswith('/') and below_v30(n)]
            if res and fresh:
                d = f'{A}/res/{name}'
                shutil.rmtree(d, ignore_errors=True)
                for n, b in adapt({n: z.read(n) for n in res}).items():
                    os.makedirs(os.path.dirname(f'{d}/{n}'), exist_ok=True)
                    open(f'{d}/{n}', 'wb').write(b)
                aapt2('compile', '--dir', d + '/res', '-o', flat)
        if res:
            libs.append(flat)
        open(stamp, 'w').close()

    link = ['link', '-I', FW, '--manifest', 'src/main/AndroidManifest.xml', '--auto-add-overlay',
            '--java', GEN, '--output-text-symbols', A + '/R.txt', '-o', A + '/resources.ap_']
    for lib in libs:
        link += ['-R', lib]
    if glob.glob('src/main/res/*/*'):
        aapt2('compile', '--dir', 'src/main/res', '-o', A + '/app.zip')
        link += ['-R', A + '/app.zip']
    if os.path.isdir('src/main/assets'):
        link += ['-A', 'src/main/assets']
    aapt2(*link)

    merged = {}  # (type, name) -> (java type, value)
    for line in open(A + '/R.txt'):
        jtype, rtype, rname, value = line.rstrip('\n').split(' ', 3)
        merged[rtype, rname] = (jtype, value)
    for pkg, symbols in lib_symbols.items():
        if pkg == APP:
            continue
        out = [f'package {pkg};\n\npublic final class R {{']
        for rtype in sorted({t for _, t, _ in symbols}):
            out.append(f'  public static final class {rtype} {{')
            for jtype, t, n in sorted(s for s in symbols if s[1] == rtype):
                # a name defined only in the dropped -v30+ folders keeps a placeholder, so library classes link
                jtype, value = merged.get((t, n), (jtype, '{}' if jtype == 'int[]' else '0'))
                out.append(f'    public static {jtype} {n} = {value};')
            out.append('  }')
        os.makedirs(f'{GEN}/{pkg.replace(".", "/")}', exist_ok=True)
        open(f'{GEN}/{pkg.replace(".", "/")}/R.java', 'w').write('\n'.join(out) + '\n}\n')

    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.abspath(A + "/resources.ap_")}\n'
                f'android_custom_package={APP}\n')


if __name__ == '__main__':
    main()
