#!/usr/bin/env python3
"""Build step (ANDROID.md): unpacks the AARs that Maven copied, adapts their resources to Debian's aapt (v1),
links every resource into target/resources.ap_ with one aapt call, writes the libraries' R classes and
Robolectric's test config. Run by exec-maven-plugin in generate-sources, from the project root."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
MAIN = os.path.abspath('src/main')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return
        jar = os.path.join(T, 'jars', os.path.basename(aar) + '.jar')
        os.makedirs(os.path.dirname(jar), exist_ok=True)
        with open(jar, 'wb') as f:
            f.write(z.read('classes.jar'))
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module.
            if (n.endswith('.class') and not n.startswith('META-INF/')) or n.endswith('.kotlin_module'):
                z.extract(n, dest)


def inline(text, values, kind):
    return re.sub(r'@%s/([\w.]+)' % kind, lambda m: values.get(m.group(1), m.group(0)), text)


def adapt(res):
    """Rewrites a copy of a library's res/ written for aapt2 into what aapt v1 accepts."""
    macros, dimens = {}, {}
    files = glob.glob(os.path.join(res, '**', '*.xml'), recursive=True)
    for f in files:
        s = open(f, encoding='utf-8').read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[m.group(1)] = m.group(2)
        for m in re.finditer(r'<dimen name="([^"]+)">([^<]*%)</dimen>', s):
            dimens[m.group(1)] = m.group(2)
    for f in files:
        s = o = open(f, encoding='utf-8').read()
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'\s*<dimen name="[^"]+">[^<]*%</dimen>', '', s)
        s = inline(inline(s, macros, 'macro'), dimens, 'dimen')
        s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m.group(0)), s)
        s = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', s)
        s = re.sub(r'\s*android:lStar="[^"]*"', '', s)
        s = re.sub(r'<item name="android:lStar">[^<]*</item>', '', s)
        s = re.sub(r'@android:color/system_\w+', '#FF808080', s)
        if os.sep + 'layout' in f:
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    main_aars = sorted(glob.glob(os.path.join(T, 'aars', '*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(T, 'test-aars', '*.aar'))) if os.path.basename(a) not in names]
    stamp = os.path.join(T, 'aar-lib', '.done')
    if not os.path.exists(stamp):
        shutil.rmtree(os.path.join(T, 'aar-lib'), ignore_errors=True)
        for a in main_aars:
            unpack_classes(a, classes)
            lib = os.path.join(T, 'aar-lib', os.path.basename(a)[:-4])
            with zipfile.ZipFile(a) as z:
                for n in z.namelist():
                    if n.startswith(('res/', 'assets/')) or n in ('R.txt', 'AndroidManifest.xml'):
                        z.extract(n, lib)
            if os.path.isdir(os.path.join(lib, 'res')):
                adapt(os.path.join(lib, 'res'))
        for a in test_aars:
            unpack_classes(a, test_classes)
        open(stamp, 'w').close()
    libs = sorted(glob.glob(os.path.join(T, 'aar-lib', '*')))
    res_dirs, packages, assets = [], [], []
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')) and os.listdir(os.path.join(lib, 'res')):
            res_dirs.append(os.path.join(lib, 'res'))
        if os.path.isdir(os.path.join(lib, 'assets')):
            assets.append(os.path.join(lib, 'assets'))
        rtxt = os.path.join(lib, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
            if pkg != 'androidx.recyclerview':
                packages.append(pkg)
    gen = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    # Debian's framework-res is API 29: its aapt does not know android:dataExtractionRules (API 31), which only
    # the device reads; aapt gets a copy of the manifest without it, Robolectric reads the manifest itself.
    manifest = os.path.join(T, 'AndroidManifest.xml')
    with open(manifest, 'w') as f:
        f.write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', '', open(os.path.join(MAIN, 'AndroidManifest.xml')).read()))
    cmd = ['aapt', 'package', '-f', '-m', '--non-constant-id', '-J', gen, '-M', manifest,
           '-S', os.path.join(MAIN, 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages)]
    for a in assets:
        cmd += ['-A', a]
    cmd += ['-I', FRAMEWORK, '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, 'com', 'lanlenix', 'optihuella', 'R.java'))  # the first commit's R.java is the app's R
    core_r = os.path.join(gen, 'androidx', 'core', 'R.java')
    s = open(core_r).read()
    s = re.sub(r'(public static int ColorStateListItem_lStar\s*=\s*\w+;)', r'\1\n        public static int ColorStateListItem_android_lStar=ColorStateListItem_lStar;', s, 1)
    open(core_r, 'w').write(s)
    conf = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanlenix.optihuella\n'
                % (os.path.join(T, 'resources.ap_'), os.path.join(MAIN, 'AndroidManifest.xml')))


if __name__ == '__main__':
    main()
