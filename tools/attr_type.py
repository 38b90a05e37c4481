"""Lets aapt (v1) build resources whose attrs are pinned to type 0x03, as the app's R.java has them.

aapt v1 insists that attr is the package's first type (0x01). The build therefore links with the
attrs at 0x7f01 and type 0x03 left empty, then this script moves them: in the resource APK it
turns type 1 into type 3 (chunk ids, type names, every 0x7f01xxxx reference in resources.arsc and
the compiled XML files), and in the generated R.java files every 0x7f01xxxx id.

  attr_type.py pins  <app public.xml> <out public.xml> <R.txt>...   writes the link-time pins
  attr_type.py patch <resource apk> <generated sources dir>         moves the attrs
"""
import os
import re
import struct
import sys
import zipfile

OLD, NEW = 0x01, 0x03
# type ids of the app's R.java; every other type gets a free slot, never 0x01 or 0x03
KNOWN = {'anim': 0x02, 'attr': OLD, 'color': 0x05, 'dimen': 0x06, 'drawable': 0x07, 'font': 0x08,
         'id': 0x09, 'layout': 0x0c, 'mipmap': 0x0e, 'string': 0x10, 'style': 0x11, 'xml': 0x13}


def pins(app_public, out, r_txts):
    text = open(app_public).read()
    text = re.sub(r'(type="attr" name="\w+" id="0x7f)03', r'\g<1>01', text)
    pinned = set(re.findall(r'type="(\w+)"', text))
    free = iter(t for t in range(0x02, 0x40) if t not in KNOWN.values() and t != NEW)
    extra = []
    seen = set()
    for r_txt in r_txts:
        for line in open(r_txt):
            kind, rtype, name = line.split()[:3]
            if kind != 'int' or rtype == 'styleable' or rtype in pinned or rtype in seen:
                continue
            seen.add(rtype)
            type_id = KNOWN.get(rtype) or next(free)
            extra.append('    <public type="%s" name="%s" id="0x7f%02x0000" />' % (rtype, name, type_id))
    text = text.replace('</resources>', '\n'.join(extra) + '\n</resources>')
    open(out, 'w').write(text)


def move_refs(data):
    """every aligned little-endian word 0x7f01xxxx becomes 0x7f03xxxx"""
    out = bytearray(data)
    for i in range(0, len(out) - 3, 4):
        if out[i + 3] == 0x7f and out[i + 2] == OLD:
            out[i + 2] = NEW
    return out


def patch_arsc(data):
    data = move_refs(data)
    header_size = struct.unpack_from('<H', data, 2)[0]
    pos = header_size
    while pos < len(data):
        ctype, hsize, size = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', data, pos + 268)[0]
            # swap the names of types 1 and 3 ("attr" and "<empty>")
            offs = type_strings + struct.unpack_from('<H', data, type_strings + 2)[0]
            a, b = struct.unpack_from('<II', data, offs)[0], struct.unpack_from('<I', data, offs + 8)[0]
            struct.pack_into('<I', data, offs, b)
            struct.pack_into('<I', data, offs + 8, a)
            child = pos + hsize
            while child < pos + size:
                ct, ch, cs = struct.unpack_from('<HHI', data, child)
                if ct in (0x0201, 0x0202) and data[child + 8] == OLD:
                    data[child + 8] = NEW
                child += cs
        pos += size
    return bytes(data)


def patch(apk, sources):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(apk + '.tmp', 'w') as z:
        for info, data in entries:
            if info.filename == 'resources.arsc':
                data = patch_arsc(data)
            elif info.filename.endswith('.xml'):
                data = bytes(move_refs(data))
            z.writestr(info, data)
    os.replace(apk + '.tmp', apk)
    for root, _, files in os.walk(sources):
        for name in files:
            if name == 'R.java':
                path = os.path.join(root, name)
                text = open(path).read()
                open(path, 'w').write(re.sub(r'0x7f%02x([0-9a-f]{4})' % OLD, r'0x7f%02x\1' % NEW, text))


if __name__ == '__main__':
    if sys.argv[1] == 'pins':
        pins(sys.argv[2], sys.argv[3], sys.argv[4:])
    else:
        patch(sys.argv[2], sys.argv[3])
